package com.rendavo.mobile.soniox

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Forwards one socket's OkHttp callbacks. A close or a failure ends the socket, and the reason
 * says which.
 */
internal class SonioxSocketListener(
  private val onOpen: (WebSocket) -> Unit,
  private val onText: (String) -> Unit,
  private val onTerminated: (String) -> Unit,
) : WebSocketListener() {
  override fun onOpen(webSocket: WebSocket, response: Response) = onOpen(webSocket)

  override fun onMessage(webSocket: WebSocket, text: String) = onText(text)

  override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
    webSocket.close(code, null)
  }

  override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
    onTerminated("closed $code ${reason.ifBlank { "without reason" }}")

  override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
    onTerminated(t.message ?: t.javaClass.simpleName)
}
