/*
 * Holds one ticket request: start and arrival line and station numbers, ticket type, switch
 * stations text and requested time, each in a mutable property.
 */
package com.garvalor.ticketchanger.classes

class ticketDetail(number: String, name: String, start_line: Int, start_station: Int, arrive_line: Int, arrive_station: Int, ticket_type: Int, switch_stations: String, requestedTime: Int)
{
    var _number = number
    var _name = name
    /**
     * These Int properties are nullable though the constructor takes non-null values, so they can
     * be set to null later.
     */
    var _start_line: Int? = start_line
    var _start_station: Int? = start_station
    var _arrive_line: Int? = arrive_line
    var _arrive_station: Int? = arrive_station
    /**
     * Private with no accessor, so outside code can't read the ticket type.
     */
    private var _ticket_type: Int? = ticket_type
    var _switch_stations = switch_stations
    var _requestedTime: Int? = requestedTime

}
