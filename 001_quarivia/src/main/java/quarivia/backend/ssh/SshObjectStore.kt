/*
 * Stores byte objects on a remote host over SSH, with each key placed under a configured remote
 * directory. Reads and writes copy the data by SCP through a local temporary file. Existence
 * checks and deletions run shell commands and wait up to five seconds for each. Every operation
 * goes through withSsh, which reuses one cached client and discards it after any exception, so the
 * next call reconnects.
 */
package quarivia.backend.ssh

import java.util.concurrent.TimeUnit
import kotlin.io.path.inputStream
import kotlin.io.path.writeBytes

import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.transport.verification.PromiscuousVerifier
import net.schmizz.sshj.xfer.FileSystemFile
import net.schmizz.sshj.xfer.scp.SCPRemoteException

import org.slf4j.LoggerFactory

import quarivia.context.config.community.SshConfig
import quarivia.core.objectstore.ObjectStore
import quarivia.util.TempFile

class SshObjectStore(
    private val sshConfig: SshConfig
) : ObjectStore {
    private val log = LoggerFactory.getLogger(javaClass)
    private var latestSsh: SSHClient? = null

    /**
     * Puts exactly one slash between the directory and the key. For example, "data" becomes
     * "data/", so key "a/b" maps to "data/a/b". An empty or slash-terminated directory is used as
     * is.
     */
    private val pathPrefix =
        if (sshConfig.remoteDir != "" && !sshConfig.remoteDir.endsWith("/")) {
            "${sshConfig.remoteDir}/"
        } else {
            sshConfig.remoteDir
        }

    override suspend fun doAnyObjectsExist(keyPrefix: String): Boolean {
        return withSsh {
            it.startSession().use {
                val cmd = it.exec("find ${pathPrefix}${keyPrefix}*")
                cmd.join(5, TimeUnit.SECONDS)
                // If the command has not finished within the wait, the exit status is null, which
                // counts as no objects existing.
                cmd.exitStatus?.equals(0) ?: false
            }
        }
    }

    override suspend fun getObjectAsByteArrayOrNull(key: String): ByteArray? {
        return TempFile.withTempFile { tempFile ->
            withSsh {
                try {
                    it.newSCPFileTransfer().download(pathPrefix + key, FileSystemFile(tempFile.toFile()))
                    tempFile.inputStream().use { stream -> stream.readAllBytes() }
                } catch (e: SCPRemoteException) {
                    log.debug("Unable to read file. Reason: $e")
                    null
                }
            }
        }
    }

    override suspend fun putObject(key: String, data: ByteArray) {
        return TempFile.withTempFile { tempFile ->
            tempFile.writeBytes(data)
            withSsh { ssh ->

                if (key.contains("/")) {
                    // If not at the root level, the directory is created first.
                    // This can lead to some bogus directories left on the server when the data can't
                    // be copied to the server.
                    val dirPath = key.substring(0, key.lastIndexOf("/"))
                    ssh.startSession().use {
                        val cmd = it.exec("mkdir -p $pathPrefix$dirPath")
                        cmd.join(5, TimeUnit.SECONDS)
                        // A non-zero or missing exit status makes check throw, so the upload is
                        // skipped and withSsh drops the client.
                        check(cmd.exitStatus?.equals(0) ?: false)
                    }
                }

                ssh.newSCPFileTransfer().upload(FileSystemFile(tempFile.toFile()), pathPrefix + key)
            }
        }
    }

    override suspend fun deleteObject(key: String) {
        return withSsh {
            it.startSession().use {
                val cmd = it.exec("rm $pathPrefix$key")
                cmd.join(5, TimeUnit.SECONDS)
                check(cmd.exitStatus?.equals(0) ?: false)
            }
        }
    }

    override suspend fun deleteRecursive(keyPrefix: String) {
        return withSsh {
            it.startSession().use {
                // The trailing glob matches every entry whose name starts with keyPrefix, not only
                // a directory of that exact name.
                val cmd = it.exec("rm -rf $pathPrefix$keyPrefix*")
                cmd.join(5, TimeUnit.SECONDS)
                check(cmd.exitStatus?.equals(0) ?: false)
            }
        }
    }

    /**
     * Probes connectivity by running a trivial command, and throws unless it exits with 0 within
     * five seconds.
     */
    fun selfTest() {
        withSsh {
            it.startSession().use {
                val cmd = it.exec("echo hello")
                cmd.join(5, TimeUnit.SECONDS)
                check(cmd.exitStatus?.equals(0) ?: false)
            }
        }
    }

    @Suppress("ThrowableNotThrown")
    internal fun <T> withSsh(action: (SSHClient) -> T): T {
        val ssh = latestSsh ?: createSshClient()
        // The client is cached before the action runs, so later calls reuse the same connection.
        latestSsh = ssh

        try {
            return action(ssh)
        } catch (e: Exception) {
            // The cache is cleared before disconnecting. Disconnect errors are swallowed so that
            // the original exception is the one rethrown.
            latestSsh = null
            try {
                ssh.disconnect()
            } catch(e: Exception) {} // ignore
            throw e
        }
    }

    private fun createSshClient(): SSHClient {
        log.debug("Connecting to SSH storage")

        val ssh = SSHClient().apply {
            // Any host key the server presents is accepted.
            addHostKeyVerifier(PromiscuousVerifier())
            connectTimeout = sshConfig.connectTimeout
            connect(sshConfig.host, sshConfig.port)
        }

        try {
            ssh.authPublickey(sshConfig.user, ssh.loadKeys(sshConfig.keyfile))
            ssh.useCompression()
            return ssh
        } catch (e: Exception) {
            try {
                ssh.disconnect()
            } catch (e: Exception) { }

            throw e
        }
    }
}
