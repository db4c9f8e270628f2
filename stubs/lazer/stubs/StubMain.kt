// Starts the stand-in for the online music service (StubMusicService) on its own, for running the
// app on this machine: serves on 127.0.0.1 at the port given as the first argument (or any free
// one) and prints its base URL, the users that can sign in and each captcha code it sends.
package lazer.stubs

fun main(args: Array<String>) {
    val service = StubMusicService()
    service.log = ::println
    service.start(args.firstOrNull()?.toInt() ?: 0)
    println("stand-in music service at ${service.baseUrl} (set lazer.gateway.baseUrl to it)")
    service.catalogue.users.values.filter { it.phone.isNotEmpty() }.forEach {
        println("user ${it.nickname}: phone ${it.phone}, password ${it.password}")
    }
    Thread.currentThread().join()
}
