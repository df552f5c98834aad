/*
 * Lists admin permissions, each paired with a string value equal to its name.
 */
package com.quadabex.fellow.model

enum class LiveAdminPermission(val value:String){

    mic("mic"),
    invite("invite");

}
