/*
 * A ViewModel with no state or methods of its own.
 */
package com.valrivio.airtag.detector.ui.main.ui.report

import androidx.lifecycle.ViewModel

class ReportViewModel : ViewModel()
