package CyvaBex.barcode

/** An index paired with a title. */
class TitledEntry(val index: Int, val title: String)
