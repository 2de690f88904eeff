// Stand-in for the QQ sign-in SDK: a failed sign-in's error.
package com.tencent.tauth

class UiError(val errorCode: Int, val errorMessage: String?, val errorDetail: String?) {
    override fun toString(): String = "code: $errorCode, msg: $errorMessage, detail: $errorDetail"
}
