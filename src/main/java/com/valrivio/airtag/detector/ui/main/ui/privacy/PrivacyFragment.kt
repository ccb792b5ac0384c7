package com.valrivio.airtag.detector.ui.main.ui.privacy

import androidx.fragment.app.Fragment
import com.valrivio.airtag.detector.R

/**
 * The drawer's Privacy page.
 */
class PrivacyFragment : Fragment(R.layout.fragment_privacy)
