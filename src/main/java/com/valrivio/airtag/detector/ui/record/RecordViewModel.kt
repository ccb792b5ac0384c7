/*
 * A ViewModel that adds nothing to its base class.
 */
package com.valrivio.airtag.detector.ui.record

import androidx.lifecycle.ViewModel

class RecordViewModel : ViewModel()
