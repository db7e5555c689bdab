/*
 * Records microphone audio in one of two modes fixed at construction. When recordingCompressed is
 * true, an AudioRecord captures 16-bit mono PCM at 11025 Hz. prepare writes a 44-byte WAV header
 * with zero size fields, the periodic position listener appends each captured block and counts its
 * bytes, and stop patches both sizes. Otherwise a MediaRecorder writes 3GP with AMR-NB. Callers go
 * through getInstanse, setOutputFile, prepare, start and stop, then reset or release, and the
 * state field gates each step.
 */
package cyvofen.im.chat.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Timer;
import java.util.TimerTask;

public class MyAudioRecorder
{
    // 音频获取源
    private int audioSource = MediaRecorder.AudioSource.MIC;
    // 采样率
    // 44100是目前的标准，但是某些设备仍然支持22050，16000，11025
    private static int sampleRate = 11025;
    // 设置音频的录制的声道，CHANNEL_IN_MONO为单声道
    private static int channelInConfig = AudioFormat.CHANNEL_IN_MONO;
    // 音频数据格式:PCM 16位每个样本。保证设备支持。PCM 8位每个样本。不一定能得到设备支持。
    private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    // 采样时间
    private static final int TIMER_INTERVAL = 120;
    // 是否是压缩的文件
    boolean recordingCompressed = false;
    // 音频输入--录音重要类
    private AudioRecord audioRecorder = null;
    /**
     * Used only when recordingCompressed is false; the other mode uses audioRecorder instead.
     */
    private MediaRecorder mediaRecorder = null;
    // 音频输入-缓冲区
    private byte[] buffer;
    // 音频输入流重要类//写到录音文件中
    private RandomAccessFile randomAccessWriter;
    // 采样周期个数
    private int framePeriod;
    // 缓冲区大小
    private int bufferSize;
    // 声道数
    private short nChannels;
    // 每个采样的位数
    private short bSamples;
    // 已写入的音频数据字节数
    private int payloadSize;

    /**
     * Largest sample seen since construction or reset. It only changes when a sample exceeds it,
     * so it never drops below 0.
     */
    private int cAmplitude = 0;// 最大振幅

    private String filePath = null;// 路径

    /**
     * INITIALIZING after construction or reset, READY after a successful prepare, RECORDING once
     * go starts capture, STOPPED after stop, and ERROR after a failure.
     */
    private State state;
    // 这个声音录制的状态
    public enum State
    {
        //里面存放构造函数，
        // 可以带参数也可以不带参数,如：INITIALIZING("以下别忘传一个参数");
        INITIALIZING("初始化"), READY("准备就绪"), RECORDING("正在运行"), ERROR("错误"), STOPPED("已停止");

        String mTypeName;
        //枚举型的构造方法，或者传入值。
        private State(String typeName){ //小括号里面对应上面的参数
            this.mTypeName = typeName;
        }
        public String getmTypeName(){return this.mTypeName;}
    };

    // 采样定时
    Handler mHandler = new Handler();
    /**
     * 此对象发送通知当录制了最后一个样本或
     * 当一个先前使用setPositionNotificationPeriod(int)设置的标记到达。
     */
    private AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord.OnRecordPositionUpdateListener()
    {
        /**
         * 回顾标记事件已经达到
         */
        public void onMarkerReached(AudioRecord recorder)
        {
            System.out.println("达到标记");
        }

        /**
         * 当周期报告事件已经发生
         */
        public void onPeriodicNotification(AudioRecord recorder)
        {
            // Runs every framePeriod frames once capture has started. It reads one period into
            // buffer and appends it to the file, and payloadSize grows by the full buffer length
            // so stop can write the data size.
            audioRecorder.read(buffer, 0, buffer.length); // 读入音频数据
            try
            {
                randomAccessWriter.write(buffer); // 将缓冲区内容写到文件里
                payloadSize += buffer.length;
                long v = 0;
                if (bSamples == 16)
                {
                    for (int i = 0; i < buffer.length / 2; i++)
                    { // 16位样本的平均样本金额
                        // Samples are little-endian byte pairs. For a 2646-byte buffer this loops
                        // 1323 times, adding each squared sample to v.
                        short curSample = getShort(buffer[i * 2], buffer[i * 2 + 1]);
                        v += curSample * curSample;
                        if (curSample > cAmplitude)
                        { // 现在范围是现在的最大振幅
                            cAmplitude = curSample;
                        }
                    }
                } else
                { // 8 bits per sample
                    for (int i = 0; i < buffer.length; i++)
                    { // 8 bit:一个字节计算
                        v += buffer[i] * buffer[i];
                        if (buffer[i] > cAmplitude)
                        { // remember largest sample
                            cAmplitude = buffer[i];
                        }
                    }
                }
                // v becomes the sum of squares divided by the buffer's byte count. The listener
                // gets the number of decimal digits in v, not v itself: v = 4500 passes 4 and v =
                // 87 passes 2, a coarse loudness level.
                v /= buffer.length;
                System.out.println("录音" + v);
                // 将返回的当前声音大小的数值通过接口作为一个参数发送到分类使用
                mIAudioEvent.audioRecordPeriodic(4001, String.valueOf(v).length());
            } catch (IOException e)
            {
                Log.e(MyAudioRecorder.class.getName(), "发生错误在updateListener，记录被中止");
                e.printStackTrace();
            }
        }
    };

    /**
     * Private; instances come from getInstanse. With the fixed settings, framePeriod = 11025 * 120
     * / 1000 = 1323 frames and bufferSize = 1323 * 2 * 16 * 1 / 8 = 5292 bytes, which is two
     * periods of 2-byte samples.
     */
    private MyAudioRecorder(boolean isRecordingCompressed) throws Exception
    {
        this.recordingCompressed = isRecordingCompressed;
        if (isRecordingCompressed)
        {
            if (audioFormat == AudioFormat.ENCODING_PCM_16BIT)
            {
                bSamples = 16;
            } else
            {
                bSamples = 8;
            }

            if (channelInConfig == AudioFormat.CHANNEL_IN_MONO)
            {
                nChannels = 1;
            } else
            {
                nChannels = 2;
            }

            framePeriod = sampleRate * TIMER_INTERVAL / 1000; //一个TIMER_INTERVAL多少个采样数量
            bufferSize = framePeriod * 2 * bSamples * nChannels / 8;//缓冲区中的计算大小，bSamples * nChannels / 8 一个数据的单位字节
            // If the device needs more, its minimum size is used and framePeriod is recomputed
            // with the inverse formula. One period then still fills half the buffer before the
            // doubling below.
            if (bufferSize < AudioRecord.getMinBufferSize(sampleRate,channelInConfig, audioFormat)) // 检查最小缓冲区大小
            {
                bufferSize = AudioRecord.getMinBufferSize(sampleRate,channelInConfig, audioFormat);
                framePeriod = bufferSize / (2 * bSamples * nChannels / 8);
            }
            // Doubling lets the recorder hold four periods, e.g. 10584 bytes, while the buffer
            // made in prepare holds only one.
            bufferSize *= 2;  //最小缓冲区大小的两倍

            initAudioRecorder();
        } else
        {// 不是压缩的文件
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }
        // filePath is cleared, so setOutputFile must run before prepare in either mode.
        cAmplitude = 0;
        filePath = null;
        state = State.INITIALIZING;
    }

    public State getState()
    {
        return state;
    }

    /**
     * 加载音频录制设备
     *
     * @throws Exception
     */
    public static MyAudioRecorder getInstanse(Boolean isRecordingCompressed) throws Exception
    {
        // Each call builds a new recorder. An AudioRecord that fails to initialize makes this
        // throw.
        return new MyAudioRecorder(isRecordingCompressed);
    }

    /**
     * @throws Exception
     * 初始化音频录制
     *            描述：检查输入流可用性,如果是可用的对接音频录制的输入流
     */
    private void initAudioRecorder() throws Exception
    {
        // Any previous AudioRecord is released first, because reset and the retry in go call this
        // while one exists, and each holds native resources.
        if (audioRecorder != null)
        {// 释放资源
            audioRecorder.release();
            audioRecorder = null;
        }

        // 初始化实例变量获取音频输入。
        audioRecorder = new AudioRecord(audioSource, sampleRate,channelInConfig, audioFormat, bufferSize);

        // Parameters the device rejects can leave the new AudioRecord uninitialized instead of
        // throwing, so its state is checked before use.
        if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED)
        {
            throw new Exception("音频输入出现错误" + audioRecorder.getState());
        } else
        {
            // The periodic notification every framePeriod frames is what drives writing; without
            // it no audio reaches the file.
            audioRecorder.setRecordPositionUpdateListener(updateListener);
            audioRecorder.setPositionNotificationPeriod(framePeriod); //设置帧的报告周期
        }
    }
    /**
     * 设置输出文件的路径
     */
    public void setOutputFile(String argPath)
    {
        try
        {
            // Ignored outside INITIALIZING. MediaRecorder receives the path at once, while the
            // AudioRecord mode only stores it for prepare.
            if (state == State.INITIALIZING)
            {
                this.filePath = argPath;
                if (!recordingCompressed)
                {
                    mediaRecorder.setOutputFile(filePath);
                }
            }
        } catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                Log.e(MyAudioRecorder.class.getName(), e.getMessage());
            } else
            {
                Log.e(MyAudioRecorder.class.getName(), "设置输出路径时发生未知错误");
            }
            state = State.ERROR;
        }
    }

    /**
     * Make a call to re initialize the object to record new.
     */
    public void reset()
    {
        try
        {
            // Does nothing in ERROR, so an instance in that state needs replacing through
            // getInstanse. Otherwise the released recorders are rebuilt, because released
            // AudioRecord and MediaRecorder objects cannot be reused.
            if (state != State.ERROR)
            {
                release();
                this.filePath = null;// Reset file path
                this.cAmplitude = 0;// Reset amplitude
                if (!recordingCompressed)
                {
                    mediaRecorder = new MediaRecorder();
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                } else
                {
                    initAudioRecorder();
                }
                state = State.INITIALIZING;
            }
        } catch (Exception e)
        {
            Log.e("音频初始化错误" + MyAudioRecorder.class.getName(), e.getMessage());
            state = State.ERROR;
        }
    }

    /**
     * Make a call to relaxing a place of waste resources are not recording objects
     * before terminating the objects.
     * 释放
     */
    public void release()
    {
        // A recording in progress is finished through stop, so its header gets patched. A prepared
        // WAV file that never started holds only a header, so it is closed and deleted.
        if (state == State.RECORDING)
        {
            stop();
        } else
        {
            if ((state == State.READY) & (recordingCompressed))
            {
                try
                {
                    randomAccessWriter.close(); // 删除随机存取文件写入器
                } catch (IOException e)
                {
                    Log.e(MyAudioRecorder.class.getName(), "文件异常关闭" + e.getMessage());
                }
                (new File(filePath)).delete(); // 删除文件
            }
        }

        // state is left as it was, so prepare needs a reset first; reset does this and then sets
        // INITIALIZING.
        if (recordingCompressed)
        {
            if (audioRecorder != null)
            {
                audioRecorder.release();
            }
        } else
        {
            if (mediaRecorder != null)
            {
                mediaRecorder.release();
            }
        }
    }

    /**
     * True once the delayed task has entered go, even if go then failed.
     */
    public boolean isRun()
    {
        return isRun;
    }// 判断录音是否运行
    boolean isRun = false;// 录音是否开始运行了
    long startTime;
    TimerTask task;

    /**
     * 延时500毫秒后开始录音，返回开始时间（毫秒）
     */
    public long start()
    {
        // isRun is cleared so that a stop before the timer fires treats the recording as never
        // started.
        isRun = false;
        startTime = System.nanoTime();
        Timer timer = new Timer();
        task = new TimerTask()
        {
            @Override
            public void run()
            {
                isRun = true;
                go();
            }
        };
        timer.schedule(task, 500);
        // The time comes from System.nanoTime, so the returned milliseconds mean something only as
        // a difference, as stop uses them, not as wall-clock time.
        return startTime / 1000000;
    }

    /**
     * Runs on the timer thread 500 ms after start. It needs READY; any other state becomes ERROR.
     */
    private void go()
    {
        System.out.println("Go");
        if (mIAudioEvent != null)
        {
            // The listener gets an initial level of String.valueOf(0).length(), which is 1.
            mIAudioEvent.audioRecordPeriodic(4001, String.valueOf(0).length());
        }
        {
            if (state == State.READY)
            {
                state = State.RECORDING;
                if (recordingCompressed)
                {

                    payloadSize = 0;
                    try
                    {
                        // If startRecording throws IllegalStateException, the AudioRecord is
                        // recreated once and started again. If that also fails, the method returns
                        // with state already set to RECORDING.
                        audioRecorder.startRecording();
                    } catch (IllegalStateException e)
                    {
                        try
                        {
                            initAudioRecorder();
                            audioRecorder.startRecording();
                        } catch (Exception e1)
                        {
                            e1.printStackTrace();
                            Log.e(MyAudioRecorder.class.getName(), "start()出现错误");
                            return;
                        }
                    }
                    try
                    {
                        // After a one-second pause one buffer is read here and not written; the
                        // position listener writes the blocks that follow.
                        Thread.sleep(1000);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    audioRecorder.read(buffer, 0, buffer.length); // readfirst buffer

                } else
                {
                    mediaRecorder.start();
                }
            } else
            {
                Log.e(MyAudioRecorder.class.getName(), "start()出现错误");
                state = State.ERROR;
            }
        }
        System.out.println("Gostate" + state);
    }

    /**
     * Stops the recording, and sets the state to STOPPED.
     * If stopping is unsuccessful, it will become ERROR.
     */
    public long stop()
    {
        System.out.println("停止");
        // Cancelling stops a start that has not fired yet. In that case isRun is false, 0 is
        // returned and state is not changed.
        if (task != null)
        {
            task.cancel();
        }

        if (isRun())
        {
            System.out.println("停止0");
            if (state == State.RECORDING)
            {
                if (recordingCompressed)
                {

                    audioRecorder.stop();

                    try
                    {
                        // Fills the two placeholders left by prepare, byte-swapped because
                        // RandomAccessFile writes big-endian and WAV is little-endian. Offset 4
                        // gets 36 + payloadSize, which is the 44-byte header minus its first 8
                        // bytes plus the data. Offset 40 gets payloadSize. E.g. 22050 bytes, one
                        // second at 22050 bytes per second, writes 22086 and 22050.
                        randomAccessWriter.seek(4); // 将文件长度写入头部
                        randomAccessWriter.writeInt(Integer.reverseBytes(36 + payloadSize));
                        randomAccessWriter.seek(40); // 填写 .wav 文件的数据长度
                        randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));

                        // 关闭文件，准备就绪录音
                        randomAccessWriter.close();
                    } catch (IOException e)
                    {
                        Log.e(MyAudioRecorder.class.getName(), "I/O异常关闭输出文件时发生"
                                + e.getMessage());
                        state = State.ERROR;
                    }
                } else
                {
                    mediaRecorder.stop();
                }
                if (state != State.ERROR)
                {
                    state = State.STOPPED;
                }

            } else
            {
                if (isRun)
                {
                    Log.e(MyAudioRecorder.class.getName(), "stop()为非法状态");
                    state = State.ERROR;
                } else
                {
                    state = State.INITIALIZING;
                }
            }
            // Measured from start, so the result includes the 500 ms delay before capture began.
            long endTime = System.nanoTime();
            return (endTime - startTime) / 1000000;// 返回录音经过时间
        } else
        {
            return 0;
        }
    }

    /**
     * Combines a little-endian pair: the low byte is masked to 0 to 255 and the high byte keeps
     * its sign. E.g. 0x34, 0x12 gives 0x1234 = 4660, and 0x00, 0xFF gives -256.
     */
    private short getShort(byte argB1, byte argB2)
    {
        // 小端序：低字节需按无符号处理
        return (short) ((argB1 & 0xff) | (argB2 << 8));
    }

    IAudioEvent mIAudioEvent;//声明一个监听器

    /**
     * Prepare方法准备的录音。
     * 如果准备成功，则该数据解析发给了准备就绪，否则会有警告信息发给错误状态。
     */
    public void prepare(IAudioEvent mIAudioEvent)
    {
        // The listener is stored before the state check, so it is kept even when prepare fails.
        this.mIAudioEvent = mIAudioEvent;//带过来的监听器
        try
        {
            if (state == State.INITIALIZING)
            {

                if (recordingCompressed) // compressed
                {
                    if ((audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) & (filePath != null))
                    {
                        // 写文件头
                        randomAccessWriter = new RandomAccessFile(filePath, "rw");
                        // Truncating first stops bytes from an older, longer file trailing the new
                        // data.
                        randomAccessWriter.setLength(0);
                        // Little-endian PCM WAV header, 44 bytes in all: RIFF with a zero size,
                        // WAVE, then a 16-byte fmt chunk with format 1, one channel, 11025 Hz,
                        // byte rate 11025 * 16 * 1 / 8 = 22050 and block align 2 at 16 bits. The
                        // data tag and a zero size come last, and stop fills both zeros in.
                        randomAccessWriter.writeBytes("RIFF");
                        randomAccessWriter.writeInt(0);
                        randomAccessWriter.writeBytes("WAVE");
                        randomAccessWriter.writeBytes("fmt ");
                        randomAccessWriter.writeInt(Integer.reverseBytes(16));
                        randomAccessWriter.writeShort(Short.reverseBytes((short) 1));
                        randomAccessWriter.writeShort(Short.reverseBytes(nChannels));
                        randomAccessWriter.writeInt(Integer.reverseBytes(sampleRate));// 采样率
                        randomAccessWriter.writeInt(Integer.reverseBytes(sampleRate * bSamples * nChannels / 8));
                        randomAccessWriter.writeShort(Short.reverseBytes((short) (nChannels * bSamples / 8)));
                        randomAccessWriter.writeShort(Short.reverseBytes(bSamples));
                        randomAccessWriter.writeBytes("data");
                        randomAccessWriter.writeInt(0);
                        // One notification period, 1323 * 16 / 8 * 1 = 2646 bytes, the amount each
                        // periodic read fills.
                        buffer = new byte[framePeriod * bSamples / 8 * nChannels];
                        state = State.READY;//报告发送成功
                    } else
                    {
                        Log.e(MyAudioRecorder.class.getName(), "录音机没法初始化 prepare()方法有问题");
                        state = State.ERROR;//报告有错误
                    }
                } else
                {
                    mediaRecorder.prepare();
                    state = State.READY;
                }
            } else
            {
                // In any other state prepare releases the recorders and leaves the object in
                // ERROR.
                Log.e(MyAudioRecorder.class.getName(), "prepare() 无法执行 状态不对");
                release();
                state = State.ERROR;
            }
        } catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                Log.e(MyAudioRecorder.class.getName(), e.getMessage());
            } else
            {
                Log.e(MyAudioRecorder.class.getName(), "prepare()发生未知的错误");
            }
            e.printStackTrace();
            state = State.ERROR;
        }
    }
}
