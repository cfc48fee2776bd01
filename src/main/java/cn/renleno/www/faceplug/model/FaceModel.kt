/*
 * Pairs a server id and token with a face feature held as raw bytes.
 */
package cn.renleno.www.faceplug.model

data class FaceModel(var serverId:String,var feature:ByteArray,var token:String)
