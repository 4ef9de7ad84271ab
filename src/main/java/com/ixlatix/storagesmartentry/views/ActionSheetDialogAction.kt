/*
 * One sheet entry: its button text and an optional action to run.
 */
package com.ixlatix.storagesmartentry.views

class ActionSheetDialogAction(val title: String, val action: (() -> Unit)? = null)
