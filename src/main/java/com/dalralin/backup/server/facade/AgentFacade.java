/*
 * Static helpers that query a backup agent over a socket channel and convert between OM types and
 * protocol messages. Each agent call follows one sequence: build a SocketWorkerChannel, run
 * AgentAuthenticationWorker, merge the agent into persistence if the worker reports a change, run
 * one request worker, and close the channel in finally. Worker failures and interruptions are
 * rethrown as AgentException carrying a message key. An interruption also re-sets the thread's
 * interrupt flag first. getRootFileSystemPaths builds on getDevicesFromAgent to keep the
 * shallowest mount points.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.DeviceProto;
import com.dalralin.backup.server.net.RestoreProto;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryLogicalOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.worker.AgentAuthenticationWorker;
import com.dalralin.backup.server.worker.AgentChannel;
import com.dalralin.backup.server.worker.AgentGetDevicesWorker;
import com.dalralin.backup.server.worker.AgentGetFileListWorker;
import com.dalralin.backup.server.worker.AgentWorkerException;
import com.dalralin.backup.server.worker.SocketWorkerChannel;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class AgentFacade {
    /**
     * Created on first use by getEntityManagerFacade. The static methods here call
     * EntityManagerFacade's static methods and do not use this field.
     */
    protected static EntityManagerFacade emf = null;

	private static final Logger logger = LoggerFactory.getLogger(AgentFacade.class);
    /**
     * Each key is paired with default message text. {0} is filled from the extra argument, the
     * agent's hostname.
     */
    @I18NMessage(value="Could not authenticate agent {0}")
    public final static String COULD_NOT_AUTHENTICATE_AGENT = "Errors.Main.could-not-authenticate-agent";
    @I18NMessage(value="Get devices worker failed")
    public final static String GET_DEVICES_WORKER_FAILED = "Errors.Main.get-device-worker-failed";
    @I18NMessage(value="Error closing socket channel")
    public final static String ERROR_CLOSING_SOCKET_CHANNEL = "Errors.Main.error-closing-socket-channel";
    @I18NMessage(value="Get file list worker failed")
    public final static String GET_FILE_LIST_WORKER_FAILED = "Errors.Main.get-file-list-worker-failed";
    @I18NMessage(value="Could not set socket timeout")
    public final static String COULD_NOT_SET_SOCKET_TIMEOUT = "Errors.Main.could-not-set-socket-timeout";
    @I18NMessage(value="Could not open socket channel")
    public final static String COULD_NOT_OPEN_SOCKET_CHANNEL = "Errors.Main.could-not-open-socket-channel";
    @I18NMessage(value="Could not save agent to OM")
    public final static String COULD_NOT_SAVE_AGENT_TO_OM = "Errors.Main.could-not-save-agent-to-om";

	protected EntityManagerFacade getEntityManagerFacade() {
	    if (emf == null) {
	        emf = new EntityManagerFacade();
        }
	    return emf;
	}

	public static Agent findByPublicKey() {
	    return null;
    }

        /**
         * Finds TaskInstance rows whose taskClass equals DataProtectionPolicyTask and whose agent
         * equals the given agent, both conditions joined with AND.
         */
        public static List<TaskInstance> getDataProtectionPolicies(Agent agent) {
            List<QueryParameter<?>> queryParameterList = new ArrayList<>();
            queryParameterList.add(new QueryParameter("taskClass", "taskClass", DataProtectionPolicyTask.class, QueryComparisonOperator.EQUAL));
            queryParameterList.add(new QueryParameter("agent", "agent", agent, QueryComparisonOperator.EQUAL));

            return EntityManagerFacade.findByQueryParameters(TaskInstance.class, QueryLogicalOperator.AND, queryParameterList);
        }

        /**
         * A null device filter means every device the agent reports is considered.
         */
        public static List<String> getRootFileSystemPaths(Agent agent) throws AgentException {
            return getRootFileSystemPaths(agent, null);
        }

        /**
         * Contacts the agent on every call through getDevicesFromAgent, so it fails with the same
         * AgentException cases. The result order follows HashMap iteration, not path order.
         */
        public static List<String> getRootFileSystemPaths(Agent agent, List<Device> devices) throws AgentException {
            List<String> rootFSPaths = new ArrayList<>();
            List<Device> agentDevices = AgentFacade.getDevicesFromAgent(agent);
            // Keyed by path, so a path found on several devices is returned once.
            Map<String, String[]> mountPoints = new HashMap<>();

            // A null list means no filtering, but an empty list filters out every device, which
            // gives an empty result.
            List<String> uniqueIDs = null;
            if (devices != null) {
                uniqueIDs = new ArrayList<>();
                for (Device device: devices) {
                    uniqueIDs.add(device.getUniqueID());
                }
            }

            for (Device device: agentDevices) {
                if (uniqueIDs != null && !uniqueIDs.contains(device.getUniqueID())) {
                    continue;
                }

                if (!device.hasLastFileSystemProperties()) {
                    continue;
                }

                for (String mountPoint : device.getLastFileSystemProperties().getMountPoints()) {
                    // Backslashes become forward slashes. "C:\" turns into "C:/", the trailing
                    // slash is then dropped to leave "C:", and the split yields ["C:"], depth 1.
                    String m = mountPoint.replaceAll("\\\\", "/");
                    // A mount point that is empty after normalising is skipped.
                    if (m.equals("")) {
                        continue;
                    }

                    // Drops one trailing slash so "/home/" counts the same as "/home". "/" stays,
                    // and splits into no element.
                    if (m.endsWith("/") && m.length() > 1) {
                        m = m.substring(0, m.length() - 1);
                    }

                    // The depth is the number of split parts: "/home" gives ["", "home"], depth 2,
                    // and "C:/Mount/Data" gives three parts.
                    String[] ms = m.split("/");
                    mountPoints.put(m, ms);
                }
            }

            // Holds distinct depths only. Sorting it below yields the minimum.
            Set<Integer> mountDepth = new HashSet<>();
            for (String[] mountPoint: mountPoints.values()) {
                mountDepth.add(mountPoint.length);
            }

            // Only paths at the smallest depth are kept, e.g. "/" (depth 0) wins over "/home"
            // (depth 2). With no mount points the result is empty.
            if (!mountDepth.isEmpty()) {
                // With "C:", "D:" and "C:/Mount/Data" the depths are {1, 3}, the minimum is 1, and
                // both "C:" and "D:" are returned.
                List<Integer> depthList = new ArrayList<>(mountDepth);
                Collections.sort(depthList);
                Integer min = depthList.get(0);
                for (Map.Entry<String, String[]> mountPoint: mountPoints.entrySet()) {
                    if (min.equals(mountPoint.getValue().length)) {
                        rootFSPaths.add(mountPoint.getKey());
                    }
                }
            }

           return rootFSPaths;
        }

        public static List<RestoreProto.FileInfo> getFileInfoList(Agent agent, String path) throws AgentException {
            return getFileInfoList(agent, path, null);
        }

        /**
         * When socketTimeout is non-null, the channel is opened here first so its socket exists
         * before setSoTimeout. The value is in milliseconds, and 0 means no timeout under
         * java.net.Socket rules. When it is null, this method makes no open call and sets no
         * timeout.
         */
        public static List<RestoreProto.FileInfo> getFileInfoList(Agent agent, String path, Integer socketTimeout) throws AgentException {
            AgentChannel channel = null;
            List<RestoreProto.FileInfo> fileInfoList = null;

            try {
                channel = new SocketWorkerChannel(agent);

                if (socketTimeout != null) {
                    try {
                        channel.open();
                    } catch (AgentWorkerException e) {
                        throw new AgentException(e, COULD_NOT_OPEN_SOCKET_CHANNEL);
                    }

                    try {
                        channel.getSocketChannel().socket().setSoTimeout(socketTimeout);
                    } catch (SocketException e) {
                        throw new AgentException(e, COULD_NOT_SET_SOCKET_TIMEOUT);
                    }
                }

                AgentAuthenticationWorker authWorker = new AgentAuthenticationWorker(agent, channel, false);
                try {
                    authWorker.run();
                    if (authWorker.isAgentChanged()) {
                        try {
                            // A failed merge is only logged, so the file-list request still goes
                            // ahead. getOSTypeFromAgent throws in the same case.
                            EntityManagerFacade.merge(agent);
                        } catch (PersistenceException e) {
                            logger.error(e, COULD_NOT_SAVE_AGENT_TO_OM);
                        }
                    }
                } catch (AgentWorkerException e) {
                    throw new AgentException(e, COULD_NOT_AUTHENTICATE_AGENT, agent.getHostname());
                } catch (InterruptedException e) {
                    // Re-sets the interrupt flag the caught exception cleared, so callers up the
                    // stack can still see it.
                    Thread.currentThread().interrupt();
                    throw new AgentException(e, COULD_NOT_AUTHENTICATE_AGENT, agent.getHostname());
                }

                AgentGetFileListWorker w = new AgentGetFileListWorker(null, channel, path);
                try {
                    w.run();
                    fileInfoList = w.getFileList();
                } catch (AgentWorkerException e) {
                    throw new AgentException(e, GET_FILE_LIST_WORKER_FAILED);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new AgentException(e, GET_FILE_LIST_WORKER_FAILED);
                }
            } finally {
                // Close failures are logged rather than thrown, so they do not hide the result or
                // an exception already in flight.
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (IOException e) {
                        logger.error(e, ERROR_CLOSING_SOCKET_CHANNEL);
                    }
                }
            }


            // Whatever the file-list worker returned. It is reached only if both workers ran
            // without throwing.
            return fileInfoList;
        }

        /**
         * Runs authentication and the device-list worker with no explicit open or timeout. The
         * reply is converted to Device entities by DiskSafeFacade.convertDeviceList only after the
         * channel is closed.
         */
        public static List<Device> getDevicesFromAgent(Agent agent) throws AgentException {
            AgentChannel channel = null;
            DeviceProto.DeviceList deviceList = null;
            try {
                channel = new SocketWorkerChannel(agent);

                AgentAuthenticationWorker authWorker = new AgentAuthenticationWorker(agent, channel, false);
                try {
                    authWorker.run();
                    if (authWorker.isAgentChanged()) {
                        try {
                            EntityManagerFacade.merge(agent);
                        } catch (PersistenceException e) {
                            logger.error(e, COULD_NOT_SAVE_AGENT_TO_OM);
                        }
                    }
                } catch (AgentWorkerException e) {
                    throw new AgentException(e, COULD_NOT_AUTHENTICATE_AGENT, agent.getHostname());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new AgentException(e, COULD_NOT_AUTHENTICATE_AGENT, agent.getHostname());
                }

                AgentGetDevicesWorker w = new AgentGetDevicesWorker(null, channel);
                try {
                    w.run();
                    deviceList = w.getDevices();
                } catch (AgentWorkerException e) {
                    throw new AgentException(e, GET_DEVICES_WORKER_FAILED);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new AgentException(e, GET_DEVICES_WORKER_FAILED);
                }
            } finally {
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (IOException e) {
                        logger.error(e, ERROR_CLOSING_SOCKET_CHANNEL);
                    }
                }
            }

            return DiskSafeFacade.convertDeviceList(deviceList);
        }

        public static void resetPublicKey(Agent agent) throws AgentException {
            // The parameter is reassigned, so modulus and exponent are cleared on the instance
            // getReference returns. Any merge failure becomes an AgentException.
            agent = EntityManagerFacade.getReference(Agent.class, agent.getId());
            agent.setModulus(null);
            agent.setPublicExponent(null);
            try {
                EntityManagerFacade.merge(agent);
            } catch (PersistenceException e) {
                throw new AgentException(e, AgentFacade.COULD_NOT_SAVE_AGENT_TO_OM);
            }
        }

         /**
          * Unlike the other agent calls, this always opens the channel explicitly. A failed merge
          * after authentication aborts with an AgentException instead of only being logged.
          */
         public static Agent.AgentOSType getOSTypeFromAgent(Agent agent) throws AgentException {
            AgentChannel channel = null;
            try {
                channel = new SocketWorkerChannel(agent);
                try {
                    channel.open();
                } catch (AgentWorkerException e) {
                    throw new AgentException(e, COULD_NOT_OPEN_SOCKET_CHANNEL);
                }

                try {
                    AgentAuthenticationWorker authWorker = new AgentAuthenticationWorker(agent, channel, false);
                    authWorker.run();
                    if (authWorker.isAgentChanged()) {
                        try {
                            EntityManagerFacade.merge(agent);
                        } catch (PersistenceException e) {
                            throw new AgentException(e, AgentFacade.COULD_NOT_SAVE_AGENT_TO_OM);
                        }
                    }
                } catch (AgentWorkerException e) {
                    throw new AgentException(e, COULD_NOT_AUTHENTICATE_AGENT, agent.getHostname());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new AgentException(e, COULD_NOT_AUTHENTICATE_AGENT, agent.getHostname());
                }
                // Returns the OS type stored on the agent object.
                return agent.getAgentOSType();
            } finally {
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (IOException e) {
                        logger.error(e, ERROR_CLOSING_SOCKET_CHANNEL);
                    }
                }
            }
         }

         /**
          * Any constant other than the three listed maps to UNKNOWN. A null argument throws
          * NullPointerException because Java switches on enums reject null.
          */
         public static Agent.AgentOSType convertOSType(CommonProto.SystemVersionInfo.OsFlags os) {
             switch (os) {
                 case Unknown:
                     return Agent.AgentOSType.UNKNOWN;
                 case Windows:
                     return Agent.AgentOSType.WINDOWS;
                 case Linux:
                     return Agent.AgentOSType.LINUX;
                 default:
                     return Agent.AgentOSType.UNKNOWN;
             }
         }

        /**
         * Inverse of the method above. The three listed values round-trip unchanged, and anything
         * else becomes Unknown.
         */
        public static CommonProto.SystemVersionInfo.OsFlags convertOSType(Agent.AgentOSType agentOSType) {
            switch (agentOSType) {
                case UNKNOWN:
                    return CommonProto.SystemVersionInfo.OsFlags.Unknown;
                case WINDOWS:
                    return CommonProto.SystemVersionInfo.OsFlags.Windows;
                case LINUX:
                    return CommonProto.SystemVersionInfo.OsFlags.Linux;
                default:
                    return CommonProto.SystemVersionInfo.OsFlags.Unknown;
            }
        }

        /**
         * Copies pattern, recursive flag and advanced flag field by field into the OM
         * FileExclusion.
         */
        public static FileExclusion convertFileExclusion(BackupProto.FileExclusion fileExclusion) {
            return new FileExclusion(
                    fileExclusion.getExclusionPattern(),
                    fileExclusion.getIsRecursive(),
                    fileExclusion.getIsAdvanced());
        }

        /**
         * Builds the protocol message from the same three fields. Generated protobuf setters throw
         * NullPointerException on a null pattern.
         */
        public static BackupProto.FileExclusion convertFileExclusion(FileExclusion fileExclusion) {
            BackupProto.FileExclusion.Builder builder = BackupProto.FileExclusion.newBuilder();
            builder.setExclusionPattern(fileExclusion.getExclusionPattern());
            builder.setIsRecursive(fileExclusion.getIsRecursive());
            builder.setIsAdvanced(fileExclusion.getIsAdvanced());

            return builder.build();
        }
}
