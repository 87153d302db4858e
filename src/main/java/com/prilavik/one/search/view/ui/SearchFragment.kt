/*
 * Runs the search tab with a fragment-scoped SearchViewModel bound to its layout. It feeds two
 * lists. Each keystroke pushes the text into viewModel.query and filters the channel list locally.
 * The keyboard search action or the button calls submit, which asks the view model to run the
 * query. filteredCards then fills the results list and decides whether the empty-results text
 * shows.
 */
package com.prilavik.one.search.view.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.prilavik.one.R
import com.prilavik.one.activities.PrilavikActivity
import com.prilavik.one.binding.FragmentSearchBinding
import com.prilavik.one.cards.view.ui.navigation.StartActivityListener
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.main.view.adapters.StreamAdapter
import com.prilavik.one.main.view.category.CardDataStreamAdapter
import com.prilavik.one.search.SearchViewModel
import com.prilavik.one.search.view.adapters.ChannelAdapter
import com.prilavik.one.views.StreamItemDecoration

/**
 * Search tab: while typing, the channels whose names match; after submitting, the matching cards.
 */
class SearchFragment : Fragment(), StreamAdapter.Listener {

    private lateinit var binding: FragmentSearchBinding
    private lateinit var viewModel: SearchViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Scoped to this fragment, so a recreated view gets the same view model and its query.
        viewModel = ViewModelProviders.of(this).get(SearchViewModel::class.java)
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_search, container, false)
        binding.viewModel = viewModel
        // Without a lifecycle owner, the layout's bindings would not follow the view model's
        // LiveData.
        binding.lifecycleOwner = this
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity()

        val channelAdapter = ChannelAdapter(activity)
        binding.channelList.layoutManager = LinearLayoutManager(activity)
        binding.channelList.adapter = channelAdapter
        viewModel.channelItems.observe(this, Observer { channelAdapter.setChannels(it ?: emptyList()) })
        viewModel.channelLoading.observe(this, Observer { channelAdapter.setLoadingShown(it == true) })

        // Activities opened from a card go through the fragment's startActivityForResult, so their
        // results return to this fragment.
        val cardAdapter = CardDataStreamAdapter(activity as PrilavikActivity, binding.resultsList, object : StartActivityListener() {
            override fun onStartActivity(intent: Intent, requestCode: Int) {
                startActivityForResult(intent, requestCode)
            }
        }, showHeader = false)
        binding.resultsList.layoutManager = LinearLayoutManager(activity)
        binding.resultsList.addItemDecoration(StreamItemDecoration(ImageUtils.getDimenPixelSize(R.dimen.stream_margins)))
        binding.resultsList.adapter = cardAdapter
        viewModel.filteredCards.observe(this, Observer { cards ->
            cardAdapter.setCards(cards ?: emptyList())
            // Null means nothing has been searched, so the text stays hidden; only an empty list
            // shows it. For example, null gives GONE and an empty list gives VISIBLE.
            binding.noResultsText.visibility = if (cards != null && cards.isEmpty()) View.VISIBLE else View.GONE
        })

        binding.queryText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: ""
                // Runs on every change, with no delay, so the query, the active state and the
                // channel filter always match the field.
                viewModel.query.value = text
                viewModel.setSearchActive(true)
                channelAdapter.setFilter(text)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Only the search action is consumed. Returning false leaves other editor actions to their
        // default handling.
        binding.queryText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                submit()
                true
            } else {
                false
            }
        }
        binding.searchButton.setOnClickListener { submit() }
    }

    private fun submit() {
        // Returns before hiding the keyboard, so a rejected query leaves the keyboard open.
        if (viewModel.canSearch.value != true) return
        viewModel.submitQuery()
        val imm = context?.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(binding.queryText.windowToken, 0)
    }

    /**
     * Scrolls both lists, whichever of them is visible.
     */
    override fun scrollToTop() {
        binding.resultsList.smoothScrollToPosition(0)
        binding.channelList.smoothScrollToPosition(0)
    }
}
