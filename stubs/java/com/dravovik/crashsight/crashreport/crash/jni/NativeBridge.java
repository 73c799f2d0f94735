// Stand-in for the CrashSight crash library's Java layer (no registry serves it), and for its native part: crash and
// anr play what the native library does when it catches a crash signal or an ANR, through the registered handler.
package com.dravovik.crashsight.crashreport.crash.jni;

import android.os.Process;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

public class NativeBridge {
    private static final NativeBridge INSTANCE = new NativeBridge();
    private static final String[] SIGNALS = ("0 SIGHUP SIGINT SIGQUIT SIGILL SIGTRAP SIGABRT SIGBUS SIGFPE SIGKILL SIGUSR1 SIGSEGV"
            + " SIGUSR2 SIGPIPE SIGALRM SIGTERM SIGSTKFLT SIGCHLD SIGCONT SIGSTOP SIGTSTP SIGTTIN SIGTTOU SIGURG SIGXCPU"
            + " SIGXFSZ SIGVTALRM SIGPROF SIGWINCH SIGIO SIGPWR SIGSYS").split(" ");
    /** si_code names: sent by a process (0 and below), or raised by the kernel for that signal (1 and up). */
    private static final String[] SENT = "SI_USER SI_QUEUE SI_TIMER SI_MESGQ SI_ASYNCIO SI_SIGIO SI_TKILL".split(" ");
    private static final Map<String, String> KERNEL = Map.of(
            "SIGILL", "ILL_ILLOPC ILL_ILLOPN ILL_ILLADR ILL_ILLTRP ILL_PRVOPC ILL_PRVREG ILL_COPROC ILL_BADSTK",
            "SIGTRAP", "TRAP_BRKPT TRAP_TRACE TRAP_BRANCH TRAP_HWBKPT",
            "SIGBUS", "BUS_ADRALN BUS_ADRERR BUS_OBJERR BUS_MCEERR_AR BUS_MCEERR_AO",
            "SIGFPE", "FPE_INTDIV FPE_INTOVF FPE_FLTDIV FPE_FLTOVF FPE_FLTUND FPE_FLTRES FPE_FLTINV FPE_FLTSUB",
            "SIGSEGV", "SEGV_MAPERR SEGV_ACCERR SEGV_BNDERR SEGV_PKUERR",
            "SIGSYS", "SYS_SECCOMP");
    NativeExceptionHandler handler;

    public static NativeBridge getInstance() { return INSTANCE; }

    /** The native library's registration: it keeps the handler whose JNI callbacks it calls. */
    public void register(NativeExceptionHandler handler) { this.handler = handler; }

    /** Needs the native library; without it the count is unknown (-1). */
    public int getPthreadKeyCount() { return -1; }

    /**
     * A native crash on the thread named thread (the current thread's tid): signal number, si_code, the sending pid
     * (0 for a fault), the abort message and the stack. Like the native library it writes the crash record and the
     * tombstone into the dump directory, then calls handleNativeException2 with them.
     */
    public static void crash(int signal, int code, int pid, String thread, String message, String stack) throws Exception {
        String name = SIGNALS[signal], codeName = code <= 0 ? SENT[-code] : KERNEL.get(name).split(" ")[code - 1];
        long now = System.currentTimeMillis();
        int tid = Process.myTid();
        String dir = NativeCrashHandler.getInstance().getDumpFilePath(), head = "signal " + signal + " (" + name + "), code "
                + code + " (" + codeName + "), sender pid " + pid + "\nthread " + thread + " tid " + tid + "\n";
        Files.write(new File(dir, NativeRecordUtils.RECORD_NAME).toPath(), (head + "time " + now + "\n").getBytes("UTF-8"));
        File tomb = new File(dir, "tombstone_" + now);
        Files.write(tomb.toPath(), (head + "abort message: " + message + "\nbacktrace:\n" + stack).getBytes("UTF-8"));
        INSTANCE.handler.handleNativeException2(signal, tid, now / 1000, now % 1000 * 1000, name, stack.split("\n")[0], stack,
                null, tomb.getPath(), code, codeName, pid, 0, 0, message, null,
                new String[]{"ExceptionThreadName=" + thread}, 0, 0, 0, true);
    }

    /** An ANR of this process, as the native library reports it on SIGQUIT. */
    public static void anr() { INSTANCE.handler.handleAnr(Process.myPid()); }
}
