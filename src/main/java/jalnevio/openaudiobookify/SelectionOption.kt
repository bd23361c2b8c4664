package jalnevio.openaudiobookify

/**
 * One entry of a SearchableSelectionDialog: the id passed back on selection and the shown label.
 */
data class SelectionOption(
    val id: String,
    val label: String
)
