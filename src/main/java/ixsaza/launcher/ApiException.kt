/*
 * Error from Api; status holds the HTTP code, or 0 when unreachable.
 */
package ixsaza.launcher

class ApiException(message: String, val status: Int) : Exception(message)
