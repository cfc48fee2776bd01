/*
 * Holds a face id and token, plus feature data that stays null unless set later or passed in.
 */
package cn.renleno.www.faceplug.model

class FaceInfoModel(var faceId:String,var token:String) {
    var featureData: String? = null
        get
        set


    /**
     * Delegates to the primary constructor first, then stores the feature data.
     */
    constructor(featureData:String?,faceId:String,token:String) : this(faceId,token){
        this.featureData = featureData
    }
}
