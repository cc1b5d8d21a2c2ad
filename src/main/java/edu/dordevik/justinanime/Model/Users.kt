/*
 * Holds a user's id, email, name, birth date and image source as strings.
 */
package edu.dordevik.justinanime.Model

class Users (
    var  id:String = "",
    var email:String = "",
    var name:String="",
    var birthDate:String = "",
    var imgSource:String=""
    ) {
}
