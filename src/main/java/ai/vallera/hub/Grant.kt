/*
 * Plain record holding a grant's details, usage counts and URL.
 */
package ai.vallera.hub

data class Grant(val code:String, val role:String, val name:String, val note:String, val issuerName:String, val expires:String, val uses:Int, val redeemed:Int, val url:String)
