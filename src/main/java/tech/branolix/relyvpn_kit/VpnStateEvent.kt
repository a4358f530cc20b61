/*
 * Defines the three VPN states, the error types that explain a Disconnected state, and the
 * immutable event RelyVpnService reports; ports stay 0, errorType None and transportConnectMs -1
 * unless a step sets them.
 */
package tech.branolix.relyvpn_kit

enum class VpnState { Disconnected, Connecting, Connected }

enum class VpnErrorType { None, PermissionDenied, ConfigMissing, NativeLibLoadFailed, TunEstablishFailed, CoreStartFailed }

/**
 * 一次 VPN 状态变化及其原因。
 */
data class VpnStateEvent(
    val state: VpnState,
    val errorType: VpnErrorType = VpnErrorType.None,
    val errorDetail: String? = null,
    val httpProxyPort: Int = 0,
    val socksProxyPort: Int = 0,
    /** 传输连接耗时（毫秒），未知时为 -1。 */
    val transportConnectMs: Long = -1,
    /** 连接中的进度：stage 与 percent。 */
    val setupProgress: Map<String, Any>? = null,
)
