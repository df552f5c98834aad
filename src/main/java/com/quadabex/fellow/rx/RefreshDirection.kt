/*
 * Two constants, HEADER and FOOTER, naming which end a refresh applies to.
 */
package com.quadabex.fellow.rx

enum class RefreshDirection {
    HEADER,
    FOOTER
}
