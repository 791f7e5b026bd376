/* Stand-in for ML Kit's Barcode: the decoded value. */
package com.google.mlkit.vision.barcode.common

class Barcode internal constructor(val rawValue: String?)
