/*
 * Read-only record of a description with its day, month, year, hour and minute.
 */
package edu.dordevik.justinanime.Model

class Notification (
    val notifId:String="",
    val description:String="",
    val day:Int=0,
    val month:Int=0,
    val year:Int=0,
    val hour:Int=0,
    val minute:Int=0
) {
}
