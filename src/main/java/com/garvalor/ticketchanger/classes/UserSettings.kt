/*
 * Holds the registration flag, number, name and image URI, which Public.loadSettingQuerry fills
 * from the Settings table; JvmField exposes the fields directly to Java.
 */
package com.garvalor.ticketchanger.classes

class UserSettings {

    @JvmField var _registered: Boolean = false
    @JvmField var _number : String = ""
    @JvmField var _name : String = ""
    @JvmField var _imageUri : String = ""

    fun setNumber(value: String) {
        _number = value
    }

    fun setName(value: String) {
        _name = value
    }

    fun setImageUri(value: String) {
        _imageUri = value
    }

}
