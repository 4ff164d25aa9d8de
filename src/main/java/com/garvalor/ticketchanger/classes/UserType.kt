/*
 * Two constants, OTHER and SELF, with ordinals 0 and 1.
 */
package com.garvalor.ticketchanger.classes

enum class UserType {
    OTHER, SELF
}
