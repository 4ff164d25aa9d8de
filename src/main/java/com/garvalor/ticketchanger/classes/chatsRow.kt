/*
 * Holds one chat list entry in mutable properties set from the constructor arguments: contact
 * details, user type, status, unread message indexes and last message data.
 */
package com.garvalor.ticketchanger.classes

import java.util.ArrayList

class chatsRow(id: String, number: String, name: String, imageUrl: String, userType: UserType, status: Status, lastMessageTime: Long, notReadMsgIndexs: ArrayList<Int>, lastMessage: String, lastMessageCounter: Int, lastMessageIndex: Int) {

    /**
     * Private with no accessor, so code outside this class can't read the id.
     */
    private var _id: String = id

    var _number: String = number

    var _name: String = name

    var _imageUrl: String = imageUrl

    var _userType: UserType = userType

    var _status: Status = status

    /**
     * Keeps the caller's list object itself, so changes made through either reference show in
     * both.
     */
    var _notReadMsgIndexs: ArrayList<Int> = notReadMsgIndexs

    var _lastMessage: String = lastMessage

    /**
     * Nullable though the constructor needs a value, so later code can clear it to null.
     */
    var _lastMessageTime: Long? = lastMessageTime

    var _lastMessageCounter: Int? = lastMessageCounter

    var _lastMessageIndex: Int? = lastMessageIndex
}
