/*
 * Shows a dialog of radio-style rows filtered by a search field. Taps are reported through
 * onSelect and dismissal through onDismiss. The query lives only in this composition and filters
 * the options on every recomposition. Picking an option does not close the dialog here; that is
 * left to the caller.
 */
package jalnevio.openaudiobookify

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * A dialog that lists options with a search field above them. The search keeps the options whose
 * label contains the query, ignoring case. The current option is marked, and a tap passes its id
 * to onSelect.
 */
@Composable
fun SearchableSelectionDialog(
    title: String,
    searchLabel: String,
    currentId: String,
    options: List<SelectionOption>,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit
) {
    // The query is remembered, so typing survives recomposition, and it starts empty each time the
    // dialog enters composition.
    var query by remember { mutableStateOf("") }
    // An empty query matches every label, so all options show at first. The query "en" keeps both
    // "English" and "Bengali".
    val shown = options.filter { it.label.contains(query, ignoreCase = true) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                // Each keystroke sets query, which filters shown again.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(searchLabel) },
                    singleLine = true
                )
                // The message appears above the empty list.
                if (shown.isEmpty()) {
                    Text(stringResource(R.string.no_options_found), Modifier.padding(top = 16.dp))
                }
                // No item keys: ids need not be unique.
                LazyColumn {
                    items(shown) { option ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onSelect(option.id) },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onClick is null, so the row's clickable takes the tap.
                            RadioButton(selected = option.id == currentId, onClick = null)
                            Text(option.label, Modifier.padding(8.dp))
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // This is the only button, and it dismisses without a selection.
                Text(stringResource(R.string.cancel))
            }
        }
    )
}
