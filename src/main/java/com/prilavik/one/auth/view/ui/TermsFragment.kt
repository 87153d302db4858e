/*
 * Shows the terms of use loaded by TermsViewModel and lets the user accept, decline or retry the
 * load. newInstance stores the full-auth flag in the arguments, and onCreate reads it back into
 * isFullAuth. The view model is created lazily with a factory callback that reports acceptance to
 * AuthenticateActivity. onViewCreated wires the binding's click handlers to the view model and
 * observes its LiveData to drive the loading state, the terms text, the failure flag and the retry
 * icon tint.
 */
package com.prilavik.one.auth.view.ui

import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.ImageViewCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.auth.viewmodel.TermsViewModel
import com.prilavik.one.binding.FragmentTermsBinding
import com.prilavik.one.util.Logger
import kotlinx.android.synthetic.main.fragment_terms.*

internal class TermsFragment : Fragment() {

    companion object {

        /**
         * The flag travels in the arguments bundle so it is read back in onCreate.
         */
        fun newInstance(isFullAuth: Boolean): TermsFragment {
            return TermsFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("com.prilavik.one.ARG_IS_FULL_AUTH", isFullAuth)
                }
            }
        }
    }

    // Stays false unless the arguments carry the flag.
    private var isFullAuth: Boolean = false
    private lateinit var binding: FragmentTermsBinding

    // First accessed in onViewCreated, after onCreate has set isFullAuth. The factory's callback
    // ends the fragment with success and passes 1 for full auth or 0 otherwise.
    private val viewModel: TermsViewModel by lazy {
        ViewModelProviders.of(this, TermsViewModel
            .TermsViewModelFactory {
                (activity as AuthenticateActivity).onFragmentFinished(this, true, if (isFullAuth) 1 else 0)
            }
        ).get(TermsViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            isFullAuth = arguments?.getBoolean("com.prilavik.one.ARG_IS_FULL_AUTH") ?: false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View
    {
        // The binding is kept for onViewCreated, and its root becomes the fragment's view.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_terms, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.setOnAcceptClick(View.OnClickListener {
            viewModel.acceptTerms()
        })
        binding.setOnDeclineClick(View.OnClickListener {
            (activity as AuthenticateActivity).onFragmentFinished(this, false)
        })
        binding.setOnRetryClick { viewModel.loadTerms() }
        // Loading and accepting both write the same isLoading flag, so the latest emission from
        // either decides whether the indicator shows. The text changes only on true, so otherwise
        // the previous text stays.
        viewModel.loading.observe(this, Observer {
            binding.setIsLoading(it == true)
            if (it == true) binding.setLoadingText(getString(R.string.terms_loading_text))
        })
        viewModel.accepting.observe(this, Observer {
            binding.setIsLoading(it == true)
            if (it == true) binding.setLoadingText(getString(R.string.terms_accepting_text))
        })
        viewModel.termsOfUse.observe(this, Observer {
            // A null value leaves the current text and the loaded state unchanged.
            if (it == null) {
                return@Observer
            }
            val html = it.content
            try {
                @Suppress("DEPRECATION")
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    binding.setTermsText(Html.fromHtml(html) as Spannable)
                } else {
                    binding.setTermsText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) as Spannable)
                }
            } catch (e: Exception) {
                Logger.d(
                        message = "There was an error converting Terms of Use HTML.\n$html",
                        exception = e,
                        tag = "TermsFragment"
                )
                // If the conversion or the Spannable cast throws, the raw HTML source is shown as
                // plain text instead.
                binding.setTermsText(Spannable.Factory().newSpannable(html))
            }
            // The terms are marked loaded in both the converted and the fallback path.
            binding.setTermsLoaded(true)
        })
        // A null value counts as not failed.
        viewModel.loadFailed.observe(this, Observer { failed -> binding.setLoadFailed(failed == true) })
        viewModel.connectionColor.observe(this, Observer { color ->
            if (color == null) return@Observer
            // The value is used directly as the colour for the retry icon tint.
            ImageViewCompat.setImageTintList(retry_button, ColorStateList.valueOf(color))
        })
    }

}
