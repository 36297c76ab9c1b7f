/*
 * Small bodies the server answers with, read by the app's Gson, so a JSON key such as
 * registration_id fills registrationId.
 */
package com.elrilix.whitelabel.model

class Client(var id: Long? = null)

class User(var id: Long? = null, var client: Client? = null)

class TokenResponse(var token: String? = null)

class PostResponse(var id: Long? = null)

class BatchReportResponse(var id: Long? = null, var url: String? = null)

class DeviceRegistrationResponse(var id: Long? = null, var registrationId: String? = null)

class UpdateInformation(var versionCode: Int? = null, var versionName: String? = null, var url: String? = null)
