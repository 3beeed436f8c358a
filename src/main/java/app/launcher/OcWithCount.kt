package app.launcher

data class OcWithCount(val oc: Oc?, val count: Int)
