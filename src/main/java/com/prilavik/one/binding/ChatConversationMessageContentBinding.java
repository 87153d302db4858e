/*
 * Fills a message row that carries an attachment: author name, an image from the message's preview
 * bitmap, the attachment's file name and the text. Each optional part's visibility is passed to
 * setVisible according to whether the message has that part, so a row can carry the image, the
 * file name, both or neither.
 */
package com.prilavik.one.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.prilavik.one.R;
import com.prilavik.one.chat.conversation.ChatMessage;
import com.prilavik.one.chat.view.binding.ChatViewDataBinding;

/**
 * A message with an attachment: author, the picture (while it is the local preview of a message
 * being sent) or the attachment's file name, and the text.
 */
public class ChatConversationMessageContentBinding extends ChatViewDataBinding {
    public final TextView messageAuthor;
    public final ImageView messageImage;
    public final TextView messageAttachmentName;
    public final TextView messageText;
    private ChatMessage message;

    public ChatConversationMessageContentBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        messageAuthor = root.findViewById(R.id.message_author);
        messageImage = root.findViewById(R.id.message_image);
        messageAttachmentName = root.findViewById(R.id.message_attachment_name);
        messageText = root.findViewById(R.id.message_text);
    }

    public ChatMessage getMessage() {
        return message;
    }

    public void setMessage(ChatMessage message) {
        this.message = message;
        messageAuthor.setText(message == null ? null : message.getActorName());
        // Passing null removes the bitmap of an earlier message, so it does not stay on this row.
        messageImage.setImageBitmap(message == null ? null : message.getPreviewAttachment());
        setVisible(messageImage, message != null && message.getPreviewAttachment() != null);
        // getAttachment is checked before getFilename, so a message without an attachment yields
        // null instead of failing.
        messageAttachmentName.setText(message == null || message.getAttachment() == null ? null : message.getAttachment().getFilename());
        setVisible(messageAttachmentName, message != null && message.getAttachment() != null);
        messageText.setText(message == null ? null : message.getMessage());
    }
}
