/*
 * Downloads a URL into the app's private app.apk file and reports progress through one Long
 * callback. While bytes arrive, the callback gets a percentage from 0 to 100; it gets 0 when the
 * length is unknown. It gets 101 when the stream ends. It gets -1 on network failure, a
 * non-success status or any exception while writing. All callbacks run on OkHttp's background
 * thread.
 */
package valraro.cyg.client.support.activity

import android.content.Context
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class  AppDownload{


    fun download(context: Context,url:String,next:(progress:Long)->Unit){
        //创建okHttp对象
        val mOkHttpClient =  OkHttpClient();

        //创建一个Request对象
        val request: Request= Request.Builder().url(url).build()
        //将Request封装为Call
        val call = mOkHttpClient.newCall(request);
        //执行Call

        call.enqueue(object:Callback{
            override fun onFailure(call: Call, e: IOException) {
                next.invoke(-1)

            }

            override fun onResponse(call: Call, response: Response) {
                var fos: FileOutputStream? = null
                try{
                    // A non-success status jumps to the catch and reports -1, so no error page is
                    // written as the file.
                    if (!response.isSuccessful) throw IOException("HTTP " + response.code())
                    val inputStream: InputStream?= response.body()?.byteStream()  //文件流
                    if (inputStream != null) {

                        // contentLength() is -1 when the length is unknown, so the percentage
                        // below falls back to 0.
                        val total=response.body()?.contentLength() ?: 0L

                        var current:Long=0

                        //写入应用私有目录下的 app.apk，替换原有内容
                        fos= context.openFileOutput("app.apk",Context.MODE_PRIVATE)

                        var len=0

                        while (true){
                            val buf: ByteArray=ByteArray(2048)

                            len=inputStream.read(buf)

                            if (len>0){

                                fos.write(buf,0,len)

                                current+=len

                                // Example: 4096 of 8192 bytes gives 4096*100/8192 = 50;
                                // multiplying first keeps the integer result exact.
                                val result:Long=if (total > 0) current*100/total else 0

                                next.invoke(result)
                            }else{
                                // read returns -1 at end of stream. 101 lies outside the
                                // percentage range, so callers can tell completion from 100.
                                inputStream.close()
                                fos.close()
                                next.invoke(101)
                                break

                            }
                        }

                    }


                }catch (e:Exception){
                    next.invoke(-1)
                }finally {
                    // A second close on the stream has no effect; this line also covers the
                    // exception path, and response.close releases the connection.
                    fos?.close()
                    response.close()
                }

            }


        })

    }




}
