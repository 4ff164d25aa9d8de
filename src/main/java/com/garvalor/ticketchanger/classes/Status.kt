/*
 * Three constants in declared order SENT, DELIVERED and RED, with ordinals 0 to 2.
 */
package com.garvalor.ticketchanger.classes

enum class Status {
    SENT, DELIVERED , RED
}
