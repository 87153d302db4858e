/*
 * Wraps the conversation screen's views. Each view is looked up by id once in the constructor and
 * kept in a public field, and three of them start hidden. A view model and one shared click
 * listener can be attached afterwards. The view model is only stored and announced through
 * notifyPropertyChanged, while the listener is pushed straight onto the five buttons. Nothing here
 * reads the view model, so what the screen shows is set through the public view fields.
 */
package com.prilavik.one.binding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.prilavik.one.BR;
import com.prilavik.one.R;
import com.prilavik.one.chat.conversation2.ConversationViewModel;
import com.prilavik.one.chat.view.binding.ChatViewDataBinding;

/**
 * Binding of fragment_conversation: header, typing line, messages, attachment preview and input.
 */
public class FragmentConversationBinding extends ChatViewDataBinding {
    public final Button backButton;
    public final TextView conversationTitle;
    public final Button settingsButton;
    public final ProgressBar conversationProgress;
    public final TextView typingText;
    public final RecyclerView messageList;
    public final View attachmentLayout;
    public final ImageView attachmentPreview;
    public final Button removeAttachmentButton;
    public final Button attachButton;
    public final EditText messageInput;
    public final Button sendButton;
    private ConversationViewModel viewModel;
    private View.OnClickListener clickListener;

    public FragmentConversationBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        backButton = root.findViewById(R.id.back_button);
        conversationTitle = root.findViewById(R.id.conversation_title);
        settingsButton = root.findViewById(R.id.settings_button);
        conversationProgress = root.findViewById(R.id.conversation_progress);
        typingText = root.findViewById(R.id.typing_text);
        messageList = root.findViewById(R.id.message_list);
        attachmentLayout = root.findViewById(R.id.attachment_layout);
        attachmentPreview = root.findViewById(R.id.attachment_preview);
        removeAttachmentButton = root.findViewById(R.id.remove_attachment_button);
        attachButton = root.findViewById(R.id.attach_button);
        messageInput = root.findViewById(R.id.message_input);
        sendButton = root.findViewById(R.id.send_button);
        // The progress bar, typing line and attachment block start hidden, so a freshly built
        // screen shows no loading state, no typing notice and no attachment until something turns
        // them on.
        setVisible(conversationProgress, false);
        setVisible(typingText, false);
        setVisible(attachmentLayout, false);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only the viewModel variable is accepted and any other id returns false; a value that is
        // not a ConversationViewModel fails the cast with a ClassCastException.
        if (variableId == BR.viewModel) {
            setViewModel((ConversationViewModel) variable);
            return true;
        }
        return false;
    }

    public ConversationViewModel getViewModel() {
        return viewModel;
    }

    public void setViewModel(ConversationViewModel viewModel) {
        this.viewModel = viewModel;
        // Stores and announces the view model but requests no rebind itself.
        notifyPropertyChanged(BR.viewModel);
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        // The same listener goes to back, settings, remove-attachment, attach and send, so it has
        // to tell the buttons apart by the clicked view; the message input and message list get
        // none.
        setClickListener(clickListener, backButton, settingsButton, removeAttachmentButton, attachButton, sendButton);
    }
}
