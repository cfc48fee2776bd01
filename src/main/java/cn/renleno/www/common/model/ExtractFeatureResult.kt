package cn.renleno.www.common.model

// 人脸特征结果
data class ExtractFeatureResult (
    var code:Int,
    var content:String,
    var feature:String
)
