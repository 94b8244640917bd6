/*
 * Measures CPU use for one process, which is found by package name when the monitor is built. The
 * constructor asks ProcessInfo for the matching Program and keeps its pid; the pid field is set
 * only there, so it never changes afterwards. getPidCpuRatioFromTop runs top once and reads that
 * pid's row. getPidAndTotalCpuRatioFromStat reads /proc twice, about a second apart, and reports
 * the process's share and the system's busy share of CPU time over that interval. On I/O errors
 * both methods return a fallback ("0" or "0/0") instead of throwing.
 */
package com.mi.vtalk.business.utils.cpumem;

import android.content.Context;
import android.util.Log;

import com.mi.vtalk.log.VoipLog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 监控CPU占用率
 */

public class CpuMonitor {
    private static final String LOG_TAG = Constant.LOG_TAG_HEAD +
            CpuMonitor.class.getSimpleName();
    /**
     * Stays -1 when no Program matches. Then top has no matching row, so the result is 0, and
     * /proc/-1/stat cannot be opened, so the result is "0/0".
     */
    private int pid = -1;
    private Context context;
    private String packageName;

    public CpuMonitor(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;

        ProcessInfo processInfo = new ProcessInfo();
        // ProcessInfo fills the Program's package name from the application's process name, so
        // this compares against that. An installed app that is not running still matches, but then
        // keeps whatever pid Program holds by default.
        Program program = processInfo.getProgramByPackageName(context, packageName);
        if (program != null) {
            pid = program.getPid();
        }
    }

    /**
     * 返回从top获取的指定程序进程占用的cpu使用率
     */
    public int getPidCpuRatioFromTop() {
        int val = 0;
        Process process = null;
        BufferedReader in = null;
        try {
            // With -n 1, top prints a single iteration and exits, so readLine reaches end of
            // stream.
            String[] cmd = {"top", "-n", "1"};
            process = Runtime.getRuntime().exec(cmd);
            in =
                    new BufferedReader(new InputStreamReader(process.getInputStream()));
            String str = null;
            while ((str = in.readLine()) != null) {
                str = str.trim();
                String[] tok = str.split("\\s+");
                // Rows are split on runs of whitespace after trimming, and the first row whose
                // first column equals the pid wins.
                if (tok[0].equals(String.valueOf(pid))) {
                    // Takes the third column and drops everything from the first '%'; for example,
                    // a row "1234 0 5% S ..." gives 5. If parsing throws, val stays 0 and the
                    // catch below logs the error.
                    val = Integer.parseInt(tok[2].split("%")[0]);
                    break;
                }
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, e.getMessage());
            VoipLog.e(e);
        } finally {
            closeQuietly(in);
            if (process != null) {
                // The process is destroyed even after an early break, so top is not left running.
                process.destroy();
            }
        }
        return val;
    }


    /**
     * 返回单一应用占用CPU使用率和整个系统CPU使用率的百分比
     */
    public String getPidAndTotalCpuRatioFromStat() {

        String cpuTotalStatPatj = "/proc/stat";
        String cpuSingleAppStatPath = "/proc/" + pid + "/stat";

        RandomAccessFile cpuSingleAppStatReader = null;
        RandomAccessFile cpuTotalStatReader = null;
        try {
            cpuSingleAppStatReader = new RandomAccessFile(cpuSingleAppStatPath, "r");
            String singleAppStatLine = null;
            String[] singleAppStatTokens = null;
            StringBuffer singleAppStatBuffer = new StringBuffer();
            while ((singleAppStatLine = cpuSingleAppStatReader.readLine()) != null) {
                singleAppStatBuffer.append(singleAppStatLine);
            }
            // The /proc/<pid>/stat line is split on runs of spaces. Zero-based tokens 13 and 14
            // are utime and stime in clock ticks, and their sum is the process's CPU time so far.
            singleAppStatTokens = singleAppStatBuffer.toString().split(" +");

            long singleAppCpuTimeFirst = Long.parseLong(singleAppStatTokens[13]) +
                    Long.parseLong(singleAppStatTokens[14]);

            cpuTotalStatReader = new RandomAccessFile(cpuTotalStatPatj, "r");

            String cpuTotalStatLine = cpuTotalStatReader.readLine();
            // The first line of /proc/stat is the aggregate "cpu" line. The two spaces after "cpu"
            // collapse under " +", so token 1 is user, 2 nice, 3 system, 4 idle, 5 iowait, 6 irq
            // and 7 softirq.
            String[] cpuTotalStatTokens = cpuTotalStatLine.split(" +");
            long cpuTotalIdleTimeFirst = Long.parseLong(cpuTotalStatTokens[4]);
            // Busy time is the sum of every listed field except idle; busy plus idle is the total
            // that both ratios divide by.
            long cpuTotalUserTimeFirst = Long.parseLong(cpuTotalStatTokens[1]) +
                    Long.parseLong(cpuTotalStatTokens[2]) +
                    Long.parseLong(cpuTotalStatTokens[3]) +
                    Long.parseLong(cpuTotalStatTokens[5]) +
                    Long.parseLong(cpuTotalStatTokens[6]) +
                    Long.parseLong(cpuTotalStatTokens[7]);

            try {
                // Blocks the calling thread for about a second, which becomes the sampling
                // interval. If interrupted, the method logs and continues with a shorter interval.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "getCpuRatioFromStat sleep was interrupted");
                e.printStackTrace();
            }

            // Rewinds the files that are already open, so the second read takes a new snapshot
            // without reopening them.
            cpuSingleAppStatReader.seek(0);
            singleAppStatLine = null;
            singleAppStatTokens = null;
            singleAppStatBuffer = new StringBuffer();
            while ((singleAppStatLine = cpuSingleAppStatReader.readLine()) != null) {
                singleAppStatBuffer.append(singleAppStatLine);
            }
            singleAppStatTokens = singleAppStatBuffer.toString().split(" +");
            long singleAppCpuTimeSecond = Long.parseLong(singleAppStatTokens[13]) +
                    Long.parseLong(singleAppStatTokens[14]);

            cpuTotalStatReader.seek(0);
            cpuTotalStatLine = cpuTotalStatReader.readLine();
            cpuTotalStatTokens = cpuTotalStatLine.split(" +");
            long cpuTotalIdleTimeSecond = Long.parseLong(cpuTotalStatTokens[4]);
            long cpuTotalUserTimeSecond = Long.parseLong(cpuTotalStatTokens[1]) +
                    Long.parseLong(cpuTotalStatTokens[2]) +
                    Long.parseLong(cpuTotalStatTokens[3]) +
                    Long.parseLong(cpuTotalStatTokens[5]) +
                    Long.parseLong(cpuTotalStatTokens[6]) +
                    Long.parseLong(cpuTotalStatTokens[7]);

            // US symbols force '.' as the decimal separator on any device locale, with no grouping
            // and exactly two fraction digits.
            DecimalFormat df = new DecimalFormat();
            DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
            df.setDecimalFormatSymbols(dfs);
            df.setGroupingUsed(false);
            df.setMaximumFractionDigits(2);
            df.setMinimumFractionDigits(2);

            // Worked example: app ticks 500 then 520; busy 10000 then 10100; idle 40000 then
            // 40300. The total delta is 400, so the app ratio is 100*20/400 = "5.00" and the
            // system ratio is 100*100/400 = "25.00".
            String singleAppCpuRatio = df.format(100.0 *
                    (singleAppCpuTimeSecond - singleAppCpuTimeFirst) /
                    (cpuTotalUserTimeSecond + cpuTotalIdleTimeSecond -
                            (cpuTotalUserTimeFirst + cpuTotalIdleTimeFirst)));

            String totalCpuRatio = df.format(100.0 *
                    (cpuTotalUserTimeSecond - cpuTotalUserTimeFirst) /
                    (cpuTotalUserTimeSecond + cpuTotalIdleTimeSecond -
                            (cpuTotalUserTimeFirst + cpuTotalIdleTimeFirst)));

            // Produces, for example, "5.00%/25.00%": the process share first, then the system busy
            // share.
            String cpuUsage = singleAppCpuRatio + "%/" + totalCpuRatio + "%";
            return cpuUsage;

        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage());
            e.printStackTrace();
        } finally {
            closeQuietly(cpuSingleAppStatReader);
            closeQuietly(cpuTotalStatReader);
        }

        return "0/0";
    }

    /**
     * Accepts null for a file that was never opened. A close failure is logged rather than thrown,
     * so one failing close cannot skip the next.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, "close failed", e);
        }
    }
}
