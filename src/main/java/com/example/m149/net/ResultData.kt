/*
 * Generic response envelope; every field is nullable and needs checking.
 */
package com.example.m149.net

data class ResultData<T>(
    val code: Int?,
    val status: Int?,
    val data: T?,
    val message: String?
)
