/*
 * A deep link's text with the form and project ids it names.
 */
package com.elrilix.whitelabel.model.deep_link

class ExternalFormDeepLink(var link: String? = null, var formId: Long? = null, var projectId: Long? = null)
