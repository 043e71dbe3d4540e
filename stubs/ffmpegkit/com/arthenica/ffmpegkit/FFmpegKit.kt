// Stand-in for FFmpegKit (com.arthenica.ffmpegkit), which no registry serves here: it keeps only the
// members FFmpegUtils calls and runs the same arguments through the machine's own `ffmpeg` binary.
package com.arthenica.ffmpegkit

class ReturnCode(val value: Int) {
    override fun toString() = value.toString()

    companion object {
        fun isSuccess(returnCode: ReturnCode?) = returnCode?.value == 0
    }
}

/** returnCode is null when ffmpeg could not be started; output holds ffmpeg's stdout and stderr. */
class FFmpegSession(val returnCode: ReturnCode?, val output: String)

object FFmpegKit {
    fun execute(command: String): FFmpegSession = try {
        val process = ProcessBuilder(listOf("ffmpeg") + parseArguments(command)).redirectErrorStream(true).start()
        process.outputStream.close()
        val output = process.inputStream.bufferedReader().readText()
        FFmpegSession(ReturnCode(process.waitFor()), output)
    } catch (e: java.io.IOException) {
        FFmpegSession(null, e.toString())
    }

    /** Splits on blanks outside quotes; the quotes are dropped, and a backslash keeps a following quote or backslash. */
    fun parseArguments(command: String): List<String> {
        val args = ArrayList<String>()
        val current = StringBuilder()
        var quote: Char? = null
        var inArgument = false
        var i = 0
        while (i < command.length) {
            val c = command[i]
            when {
                c == '\\' && i + 1 < command.length && command[i + 1].let { it == '"' || it == '\'' || it == '\\' } &&
                    quote != '\'' -> { current.append(command[++i]); inArgument = true }
                quote != null && c == quote -> quote = null
                quote == null && (c == '"' || c == '\'') -> { quote = c; inArgument = true }
                quote == null && c.isWhitespace() -> if (inArgument) { args += current.toString(); current.clear(); inArgument = false }
                else -> { current.append(c); inArgument = true }
            }
            i++
        }
        if (inArgument) args += current.toString()
        return args
    }
}
