// Stands in for the shop's server (a test stand-in, not the real server): runs the stub on its own.
package stub

/** Starts the stub on the port given as the first argument, or 8080, and prints its base URL. */
fun main(args: Array<String>) {
    val stub = StubServer().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Stub server (a stand-in for the shop's server) at ${stub.base}")
}
