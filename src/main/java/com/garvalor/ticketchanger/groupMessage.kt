/*
 * Holds one group chat message: sender number and name, text and send time. It also carries two
 * Boolean flags, with senderTitleStatus starting true and sentTimeStatus starting false.
 */
package com.garvalor.ticketchanger

class groupMessage(messageSenderNumber: String, messageSenderName: String, messageContent: String, sentTime: Long) {
    var messageSenderNumber = messageSenderNumber
    var messageSenderName = messageSenderName
    var messageContent = messageContent
    var sentTime:Long = sentTime
    var senderTitleStatus:Boolean = true
    var sentTimeStatus:Boolean = false
}
