/* Stand-in for HMS's ApiException: a failed HMS call with its status code. */
package com.huawei.hms.common

class ApiException(val statusCode: Int) : Exception("HMS status $statusCode")
