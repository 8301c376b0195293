/*
 * Holds identity, position and role fields as strings, except roleId, a UserRole.
 */
package app.sdkcore.context

data class UserInfo(
    val id: String,
    val name: String,
    val email: String,
    val roleId: UserRole,
    val positionId: String,
    val roleName: String,
    val positionName: String,
    val iamAccountId: String,
    val emailStatus: String
)
