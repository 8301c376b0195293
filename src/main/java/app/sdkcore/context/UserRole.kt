/*
 * The roles a UserInfo can hold; OTHER is the only value.
 */
package app.sdkcore.context

enum class UserRole { OTHER }
