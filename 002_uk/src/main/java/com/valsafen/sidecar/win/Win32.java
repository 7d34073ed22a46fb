package com.valsafen.sidecar.win;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * The Win32 constants and typed JNA bindings the named-pipe transport needs: pipe flags, wait results, SDDL conversion,
 * file identity and the overlapped I/O calls.
 */
public final class Win32 {

    /**
     * Not instantiable; the class only holds constants and nested binding interfaces.
     */
    private Win32() {
    }

    // ---- Win32 error codes the pipe code tests against --------------------------------------------------------- //
    static final int ERROR_ACCESS_DENIED = 5;
    static final int ERROR_INVALID_HANDLE = 6;
    static final int ERROR_BROKEN_PIPE = 109;
    static final int ERROR_PIPE_BUSY = 231;
    static final int ERROR_NO_DATA = 232;
    static final int ERROR_PIPE_NOT_CONNECTED = 233;
    static final int ERROR_PIPE_CONNECTED = 535;
    static final int ERROR_OPERATION_ABORTED = 995;
    static final int ERROR_IO_PENDING = 997;

    // ---- CreateNamedPipe open-mode / pipe-mode flags ----------------------------------------------------------- //
    static final int PIPE_ACCESS_DUPLEX = 0x00000003;
    /**
     * With this flag, creating the first instance fails if a pipe of that name already exists.
     */
    static final int FILE_FLAG_FIRST_PIPE_INSTANCE = 0x00080000;
    static final int FILE_FLAG_OVERLAPPED = 0x40000000;
    /**
     * The byte-type, byte-read-mode and blocking flags are all zero, so OR-ing them in changes
     * nothing and only documents the mode chosen.
     */
    static final int PIPE_TYPE_BYTE = 0x00000000;
    static final int PIPE_READMODE_BYTE = 0x00000000;
    static final int PIPE_WAIT = 0x00000000;
    static final int PIPE_REJECT_REMOTE_CLIENTS = 0x00000008;
    /**
     * With this value, each CreateNamedPipe call can make one more instance of the same name.
     */
    static final int PIPE_UNLIMITED_INSTANCES = 255;

    // ---- WaitForSingleObject / overlapped waits ---------------------------------------------------------------- //
    static final int WAIT_OBJECT_0 = 0x00000000;
    /**
     * INFINITE is 0xFFFFFFFF as an unsigned DWORD, which a Java int holds as -1.
     */
    static final int INFINITE = -1;

    // ---- OpenProcess / GetSecurityInfo / SDDL ------------------------------------------------------------------ //
    static final int PROCESS_QUERY_LIMITED_INFORMATION = 0x00001000;
    static final int SDDL_REVISION_1 = 1;
    static final int DACL_SECURITY_INFORMATION = 0x00000004;
    static final int SE_KERNEL_OBJECT = 6;

    /**
     * Kernel32 bindings for the overlapped-I/O, I/O-cancellation and file-information calls.
     */
    interface Kernel32Ex extends StdCallLibrary {

        /**
         * DEFAULT_OPTIONS maps String arguments and function names to the wide-character (W) Win32
         * entry points.
         */
        Kernel32Ex INSTANCE = Native.load("kernel32", Kernel32Ex.class, W32APIOptions.DEFAULT_OPTIONS);

        /**
         * With an overlapped pointer, a false return with ERROR_IO_PENDING means the connect is
         * still in progress, and ERROR_PIPE_CONNECTED means a client connected before the call.
         */
        boolean ConnectNamedPipe(WinNT.HANDLE hNamedPipe, Pointer lpOverlapped);

        boolean ReadFile(WinNT.HANDLE hFile, Pointer lpBuffer, int nNumberOfBytesToRead, IntByReference lpNumberOfBytesRead,
                Pointer lpOverlapped);

        boolean WriteFile(WinNT.HANDLE hFile, Pointer lpBuffer, int nNumberOfBytesToWrite, IntByReference lpNumberOfBytesWritten,
                Pointer lpOverlapped);

        /**
         * With bWait true, this blocks until the overlapped request completes; the OVERLAPPED
         * passed in must be the one given to the original call.
         */
        boolean GetOverlappedResult(WinNT.HANDLE hFile, Pointer lpOverlapped, IntByReference lpNumberOfBytesTransferred,
                boolean bWait);

        /** Cancels pending I/O on {@code hFile}; {@code lpOverlapped} selects a single request. */
        boolean CancelIoEx(WinNT.HANDLE hFile, Pointer lpOverlapped);

        /**
         * Fills a BY_HANDLE_FILE_INFORMATION into {@code lpFileInformation} for the open file handle — returns the volume
         * serial and the file index, which together identify a file.
         */
        boolean GetFileInformationByHandle(WinNT.HANDLE hFile, Pointer lpFileInformation);
    }

    /**
     * SDDL conversion bindings from advapi32.
     */
    interface Advapi32Ex extends StdCallLibrary {

        /**
         * DEFAULT_OPTIONS maps String arguments and function names to the wide-character (W) Win32
         * entry points, so SDDL strings travel as UTF-16.
         */
        Advapi32Ex INSTANCE = Native.load("advapi32", Advapi32Ex.class, W32APIOptions.DEFAULT_OPTIONS);

        boolean ConvertStringSecurityDescriptorToSecurityDescriptor(String StringSecurityDescriptor, int StringSDRevision,
                PointerByReference SecurityDescriptor, IntByReference SecurityDescriptorSize);

        /**
         * With the {@code DACL_SECURITY_INFORMATION} mask the result is just the {@code D:…} part.
         */
        boolean ConvertSecurityDescriptorToStringSecurityDescriptor(Pointer SecurityDescriptor, int RequestedStringSDRevision,
                int SecurityInformation, PointerByReference StringSecurityDescriptor, IntByReference StringSecurityDescriptorLen);
    }

    /**
     * Byte offset of {@code hEvent} within an OVERLAPPED: it follows the pointer-sized {@code Internal} and
     * {@code InternalHigh} fields and the four-byte {@code Offset} and {@code OffsetHigh} fields.
     * {@link #OVERLAPPED_SIZE} is the whole struct, ending with {@code hEvent}.
     */
    static final int OVERLAPPED_EVENT_OFFSET = 2 * Native.POINTER_SIZE + 8;
    /**
     * On 64-bit this is 2*8+8+8 = 32 bytes; on 32-bit it is 2*4+8+4 = 20 bytes.
     */
    static final int OVERLAPPED_SIZE = OVERLAPPED_EVENT_OFFSET + Native.POINTER_SIZE;

    // ---- file identity ---------------------------------------------------------------------------------------- //
    /** Access right to read a file's attributes only. */
    static final int FILE_READ_ATTRIBUTES = 0x80;

    /** Read, write and delete sharing. */
    static final int FILE_SHARE_ALL = ((com.sun.jna.platform.win32.WinNT.FILE_SHARE_READ)
            | (com.sun.jna.platform.win32.WinNT.FILE_SHARE_WRITE)
            | (com.sun.jna.platform.win32.WinNT.FILE_SHARE_DELETE));

    /** Byte offsets within a BY_HANDLE_FILE_INFORMATION, a 52-byte struct. */
    static final int FILE_INFORMATION_SIZE = 52;
    /**
     * Offsets count from 0 in four-byte DWORD and FILETIME fields: attributes at 0 and three
     * FILETIMEs of 8 bytes each, so ftLastWriteTime sits at 20.
     */
    static final int FILE_INFO_LAST_WRITE = 20;
    /**
     * The volume serial follows the three FILETIMEs; the two size DWORDs follow it, and the two
     * link/index DWORDs end the struct at 52.
     */
    static final int FILE_INFO_VOLUME = 28;
    static final int FILE_INFO_SIZE_HIGH = 32;
    /**
     * The file index is two DWORDs, the high word at 44 and the low word at 48.
     */
    static final int FILE_INFO_INDEX_HIGH = 44;
}
