package valraro.cyg.client.support.web

class StringUtils {
    fun unicodeToUTF_8(src: String?): String? {
        val codePointLength = 6
        if (src == null) {
            return null
        }
        val output = StringBuilder()
        var i = 0
        while (i < src.length) {
            val c = src[i]
            val nextI = i + codePointLength
            if (nextI <= src.length && c == '\\' && src[i + 1] == 'u') {
                i += 2
                val code = src.substring(i, nextI)
                try {
                    output.append(Integer.parseInt(code, 16).toChar())
                } catch (ex: NumberFormatException) {
                    // Non-hex digits keep the whole six-character escape as written.
                    output.append(src, i - 2, nextI)
                }
                i = nextI
            } else {
                output.append(src[i])
                i++
            }
        }
        return output.toString()

    }
}
