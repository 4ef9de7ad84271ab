/*
 * Names the two image kinds, Lock and Note, as plain constants.
 */
package com.ixlatix.storagesmartentry.helpers

enum class ImageType {
    Lock,
    Note
}
