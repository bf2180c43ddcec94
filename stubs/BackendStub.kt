// Stand-in for the backend's call socket, /ws/calls: not the real backend. It holds no accounts,
// rooms or call logic; it only lets the app connect here, shows what the app sends and passes on
// the frames typed into it.
//
// Usage: BackendStub <port> <token>
// Listens on 127.0.0.1:<port>; upgrades /ws/calls when its token query parameter equals <token>,
// answers 401 otherwise; sends each line read from standard input as one text frame to every open
// device socket.

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

fun main(args: Array<String>) {
    require(args.size == 2) { "usage: BackendStub <port> <token>" }
    val port = args[0].toInt()
    val token = args[1]
    val devices = CopyOnWriteArrayList<WebSocket>()

    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
            if (url.encodedPath != "/ws/calls") return MockResponse().setResponseCode(404)
            val deviceId = url.queryParameter("device_id")
            if (url.queryParameter("token") != token) {
                println("refused device $deviceId: wrong token (401)")
                return MockResponse().setResponseCode(401)
            }
            return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    devices.add(webSocket)
                    println("device connected: $deviceId")
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    println("device $deviceId sent: $text")
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    devices.remove(webSocket)
                    println("device closed: $deviceId ($code)")
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    devices.remove(webSocket)
                    println("device lost: $deviceId (${t.message})")
                }
            })
        }
    }
    server.start(InetAddress.getByName("127.0.0.1"), port)
    println("listening on http://127.0.0.1:$port/ws/calls; type a frame and press Enter to send it")

    generateSequence(::readLine).forEach { line ->
        if (line.isNotBlank()) devices.forEach { it.send(line) }
    }
    server.shutdown()
}
