package com.dradalin.api.phonenumber

/** A phone number on the user's account, in E.164 form ("+12025550123"). */
data class PhoneNumber(val id: String, val phoneNumber: String)
