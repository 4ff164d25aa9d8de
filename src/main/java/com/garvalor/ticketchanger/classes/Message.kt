package com.garvalor.ticketchanger.classes

class Message(id: Int, messageText: String?, userType: UserType, messageStatus: Status, messageTime: Long) {
    var id = id
    var messageText = messageText
    var userType = userType
    var messageStatus = messageStatus
    var messageTime = messageTime
    /**
     * Only the last message of a run from one sender keeps its arrow.
     */
    var arrow = false

    fun changeMessageStatus(status: Status) {
        messageStatus = status
    }
}
