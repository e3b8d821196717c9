/*
 * Runs the server side of a mutual RSA challenge-response handshake with a backup agent, as a
 * state machine driven by acceptMessage. fire loads the server key pair and opens the exchange.
 * Each incoming message is checked against the current state, answered on the channel, and moves
 * the state forward until the agent is authenticated or rejected. On first contact the agent's OS
 * type and public key are written into the Agent entity, and on later contacts they are compared
 * with it; isAgentChanged reports whether the entity was modified.
 */
package com.dalralin.backup.server.worker;

import com.google.protobuf.ByteString;
import com.dalralin.ServerConstants;
import com.dalralin.backup.server.facade.AgentFacade;
import com.dalralin.backup.server.net.AuthProto;
import com.dalralin.backup.server.net.AuthProto.AuthResponse;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.CommonProto.SystemVersionInfo;
import com.dalralin.backup.server.net.MasterProto.MasterMessage;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.task.InvalidProtocolException;
import com.dalralin.backup.server.worker.IAgentWorker.WorkerState;
import com.dalralin.util.safe.ActivationException;
import com.dalralin.util.safe.RsaKeyUtil;
import com.dalralin.util.safe.SessionKey;

import java.io.IOException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import mazz.i18n.annotation.I18NMessage;

public class AgentAuthenticationWorker extends BasicAgentWorker {
	/**
	 * Carries whether the agent should be sent a Rejected status; the catch block in acceptMessage
	 * reads the flag before rethrowing.
	 */
	private class RejectionException extends AgentWorkerException {

		private static final long serialVersionUID = 1813423807757557150L;

		private boolean _tellAgent;

		public RejectionException(String message, boolean tellAgent) {
			super(message);
			_tellAgent = tellAgent;
		}

		public boolean getTellAgent() {
			return _tellAgent;
		}
	}

	/**
	 * Inactive until fire; WaitingForAgentInfo through ChallengingAgent while the handshake runs;
	 * then Authenticated, or one of three rejected states chosen by which exception type was
	 * caught.
	 */
	private enum AuthenticationTaskState {
		Inactive, WaitingForAgentInfo, SentServerInfo, ChallengedByAgent, ChallengingAgent, Authenticated, RejectedProtocol, RejectedDisallowed, Rejected,
	}

	private boolean _hostInit;
	private Agent _agent;
	private AuthenticationTaskState _state;
	private AuthProto.AgentStatusInfo _agentStatus;
	/**
	 * Kept so the agent's decrypted reply can be compared with it in ChallengingAgent.
	 */
	private SessionKey _outgoingChallenge;
	private PublicKey _agentPublicKey;
	/**
	 * Loaded in fire. Its public half goes out in the host status info, and its private half
	 * rebuilds challenges and replies received from the agent.
	 */
	private KeyPair _serverKeys;

	private boolean _agentChanged = false;

	public AgentAuthenticationWorker(Agent agent, AgentChannel channel, boolean hostInit) {
		this(null, agent, channel, hostInit);
	}

	public AgentAuthenticationWorker(TaskExecutionContext _context, Agent agent, AgentChannel channel,
			boolean hostInit) {
		super(_context, channel);
		_hostInit = hostInit;
		_state = AuthenticationTaskState.Inactive;

		_agentStatus = null;
		_outgoingChallenge = null;
		_agentPublicKey = null;
		_serverKeys = null;

		_agent = agent;
	}

	@I18NMessage("Expected AuthResponse")
	public static final String EXPECTED_AUTH_RESPONSE = "Errors.Main.expected-auth-response";

	/**
	 * A message arriving in Inactive, Authenticated or any rejected state matches no case and is
	 * ignored. Every exception first moves the state to a rejected value, so getWorkerState
	 * reports ERROR afterwards.
	 */
	@Override
	public void acceptMessage(MasterMessage message) throws AgentWorkerException, InterruptedException {
		try {
			switch (_state) {
				case WaitingForAgentInfo:
					if (!message.hasAgentStatusInfo()) {
						throw new InvalidProtocolException(message, EXPECTED_AUTH_RESPONSE);
					}
					// Recovery mode, OS type and public key are all read from this stored status
					// later, in SentServerInfo. The agent receives two messages here: a Success
					// status, then the host info.
					_agentStatus = message.getAgentStatusInfo();
					tellAgentStatus(AuthResponse.AuthStatus.Success);

					MasterMessage.Builder response = MasterMessage.newBuilder();
					response.setHostStatusInfo(buildServerStatusInfo());
					getChannel().write(response.build());

					_state = AuthenticationTaskState.SentServerInfo;
					break;
				case SentServerInfo:
					if (!message.hasAuthResponse()) {
						throw new InvalidProtocolException(message, EXPECTED_AUTH_RESPONSE);
					}
					// RejectedKey is tested before the general non-Success check so that it gets
					// its own message; neither case sends Rejected back to the agent.
					if (message.getAuthResponse().getStatus() == AuthResponse.AuthStatus.RejectedKey) {
						throw new RejectionException(AGENT_REJECTED_SERVERS_PUBLIC_KEY, false);
					}
					if (message.getAuthResponse().getStatus() != AuthResponse.AuthStatus.Success) {
						throw new RejectionException(AGENT_FAILED_TO_RESPOND_TO_CHALLENGE, false);
					}
					// in recovery mode, we're all done
					if (_agentStatus.getRecoveryMode()) {
						// Recovery mode ends the handshake here, with no OS type, public key or
						// challenge checks.
						_state = AuthenticationTaskState.Authenticated;
					} else {
						// Set or update agent OS type
						Agent.AgentOSType newOSType = AgentFacade.convertOSType(_agentStatus.getVersion().getOsType());
						// A null or UNKNOWN stored type is overwritten. Any other stored type is
						// kept, and a differing report from the agent only logs a warning.
						if (_agent.getAgentOSType() == null || _agent.getAgentOSType().equals(Agent.AgentOSType.UNKNOWN)) {
							_agent.setAgentOSType(newOSType);
							_agentChanged = true;
						} else if (newOSType != _agent.getAgentOSType()) {
							warn(AGENT_OS_TYPE_DOES_NOT_MATCH_STORED, _agent.getAgentOSType(), newOSType);
						}

						if (!_agentStatus.hasPublicKey()) {
							throw new RejectionException(AGENT_DID_NOT_SEND_PUBLIC_KEY, true);
						}
						_agentPublicKey = RsaKeyUtil.decodeX509PublicKey(_agentStatus.getPublicKey());
						RSAPublicKeySpec keySpec = RsaKeyUtil.getRsaPublicKeySpec(_agentPublicKey);
						// With no key stored, the agent's modulus and exponent are recorded.
						// Otherwise any difference in either one rejects the connection and tells
						// the agent.
						if (!_agent.hasPublicKey()) {
							_agent.setModulus(keySpec.getModulus());
							_agent.setPublicExponent(keySpec.getPublicExponent().longValue());
							_agentChanged = true;
						} else if (!_agent.getModulus().equals(keySpec.getModulus())
								|| _agent.getPublicExponent() != keySpec.getPublicExponent().longValue()) {
							throw new RejectionException(AGENTS_PUBLIC_KEY_DOES_NOT_MATCH_STORED, true);
						}

						// If the agent challenged the server, the answer is rebuilt with the
						// server's private key and encrypted with the agent's public key. The
						// break skips challengeAgent, so the server's own challenge waits until
						// the agent confirms in ChallengedByAgent.
						if (message.getAuthResponse().hasChallengeRequest()) {
							byte[] challenge = message.getAuthResponse().getChallengeRequest().toByteArray();
							SessionKey incomingChallenge = new SessionKey(_serverKeys.getPrivate(), challenge, 0,
									challenge.length);
							byte[] challengeResponse = incomingChallenge.encrypt(_agentPublicKey);
							tellAgentStatus(AuthResponse.AuthStatus.Success, challengeResponse);
							_state = AuthenticationTaskState.ChallengedByAgent;
							break;
						}
						challengeAgent();
					}
					break;
				case ChallengedByAgent:
					if (!message.hasAuthResponse()) {
						throw new InvalidProtocolException(message, EXPECTED_AUTH_RESPONSE);
					}
					if (message.getAuthResponse().getStatus() != AuthResponse.AuthStatus.Success) {
						throw new RejectionException(FAILED_TO_RESPOND_TO_AGENTS_CHALLENGE, false);
					}
					challengeAgent();
					break;
				case ChallengingAgent:
					if (!message.hasAuthResponse()) {
						throw new InvalidProtocolException(message, EXPECTED_AUTH_RESPONSE);
					}

					AuthProto.AuthResponse resp = message.getAuthResponse();
					// Presence is checked before status. A failed reply without bytes is rejected
					// silently, while a failed reply with bytes sends Rejected to the agent.
					if (!resp.hasChallengeResponse()) {
						throw new RejectionException(FAILED_TO_RESPOND_TO_CHALLENGE, false);
					}

					byte[] binChallenge = resp.getChallengeResponse().toByteArray();
					if (resp.getStatus() != AuthResponse.AuthStatus.Success) {
						throw new RejectionException(AGENT_FAILED_TO_RESPOND_TO_CHALLENGE, true);
					}

					SessionKey incomingChallenge = new SessionKey(_serverKeys.getPrivate(), binChallenge, 0,
							binChallenge.length);
					// The reply, rebuilt with the server's private key, must match the challenge
					// stored by challengeAgent.
					if (!_outgoingChallenge.sameAs(incomingChallenge)) {
						throw new RejectionException(INCORRECT_CHALLENGE_RESPONSE, false);
					}
					// The state is set before the Success write; if that write fails, the
					// IOException handler changes it to Rejected.
					_state = AuthenticationTaskState.Authenticated;
					tellAgentStatus(AuthResponse.AuthStatus.Success);
					break;
			}
		} catch (IOException e) {
			_state = AuthenticationTaskState.Rejected;
			throw new AgentWorkerException(e);
		} catch (ActivationException e) {
			_state = AuthenticationTaskState.Rejected;
			throw new AgentWorkerException(e);
		} catch (InvalidProtocolException e) {
			_state = AuthenticationTaskState.RejectedProtocol;
			throw e;
		} catch (RejectionException e) {
			_state = AuthenticationTaskState.RejectedDisallowed;
			// If sending Rejected fails, the state becomes Rejected and the I/O error is thrown
			// instead of the rejection.
			try {
				if (e.getTellAgent())
					tellAgentStatus(AuthResponse.AuthStatus.Rejected);
			} catch (IOException e2) {
				_state = AuthenticationTaskState.Rejected;
				throw new AgentWorkerException(e2);
			}
			throw e;
		}
	}

	/**
	 * Needs _agentPublicKey, which SentServerInfo sets first. The challenge is stored before it is
	 * sent so the reply can be checked. The state moves to ChallengingAgent only after the write
	 * returns; a failed write leaves the state change to the IOException handler in acceptMessage.
	 */
	private void challengeAgent() throws ActivationException, IOException, InterruptedException {
		SessionKey outgoingChallenge = new SessionKey(1, 64);
		byte[] outgoingEnc = outgoingChallenge.encrypt(_agentPublicKey);
		_outgoingChallenge = outgoingChallenge;
		tellAgentStatusRequest(AuthResponse.AuthStatus.Success, outgoingEnc);
		_state = AuthenticationTaskState.ChallengingAgent;
	}

	@I18NMessage("Unable to read private key")
	public static final String UNABLE_TO_READ_PRIVATE_KEY = "Errors.Main.unable-to-read-private-key";

	/**
	 * Must run before acceptMessage does anything. If the key pair cannot be loaded, the state
	 * stays Inactive.
	 */
	@Override
	public void fire() throws AgentWorkerException {
		try {
			_serverKeys = RsaKeyUtil.loadKeyPairFromProperty();
		} catch (ActivationException e) {
			throw new AgentWorkerException(e, UNABLE_TO_READ_PRIVATE_KEY);
		}

		_state = AuthenticationTaskState.WaitingForAgentInfo;
	}

	/**
	 * Sends fixed OS fields, the server protocol version, the PEM-encoded server public key and
	 * the hostInit flag; requires _serverKeys from fire.
	 */
	private AuthProto.HostStatusInfo buildServerStatusInfo() throws ActivationException {
		CommonProto.SystemVersionInfo.Builder sysVers = CommonProto.SystemVersionInfo.newBuilder();
		sysVers.setOsType(SystemVersionInfo.OsFlags.Windows);
		sysVers.setOsVersion(0);

		sysVers.setProtoVersion(ServerConstants.PROTOCOL_VERSION);

		String publicEnc = RsaKeyUtil.encodeX509Pem(_serverKeys.getPublic());

		AuthProto.HostStatusInfo.Builder build = AuthProto.HostStatusInfo.newBuilder();
		build.setPublicKey(publicEnc);
		build.setVersion(sysVers.build());
		build.setHostInit(_hostInit);

		return build.build();
	}

	@Override
	public WorkerState getWorkerState() {
		switch (_state) {
			case Authenticated:
				return WorkerState.SUCCESS;
			case ChallengedByAgent:
			case ChallengingAgent:
			case SentServerInfo:
			case WaitingForAgentInfo:
				return WorkerState.PROCESSING;
			case Rejected:
			case RejectedDisallowed:
			case RejectedProtocol:
				return WorkerState.ERROR;
			case Inactive:
				return WorkerState.INACTIVE;
			default:
				return WorkerState.INACTIVE;
		}
	}

	@I18NMessage("Failed to respond to agent's challenge")
	public static final String FAILED_TO_RESPOND_TO_AGENTS_CHALLENGE = "Errors.Main.failed-to-response-to-agents-challenge";

	@I18NMessage("Failed to respond to challenge")
	public static final String FAILED_TO_RESPOND_TO_CHALLENGE = "Errors.Main.failed-to-respond-to-challenge";

	@I18NMessage("Agent failed to respond to challenge")
	public static final String AGENT_FAILED_TO_RESPOND_TO_CHALLENGE = "Errors.Main.agent-failed-to-respond-to-challenge";

	@I18NMessage("Incorrect challenge response")
	public static final String INCORRECT_CHALLENGE_RESPONSE = "Errors.Main.incorrect-challenge-response";

	@I18NMessage("Agent rejected server's public key")
	public static final String AGENT_REJECTED_SERVERS_PUBLIC_KEY = "Errors.Main.agent-rejected-servers-public-key";

	private void tellAgentStatus(AuthResponse.AuthStatus status) throws IOException, InterruptedException {
		AuthResponse.Builder authResp = AuthResponse.newBuilder();
		authResp.setStatus(status);

		MasterMessage.Builder message = MasterMessage.newBuilder();
		message.setAuthResponse(authResp.build());

		getChannel().write(message.build());
	}

	private void tellAgentStatus(AuthResponse.AuthStatus status, byte[] challengeResponse) throws IOException,
			InterruptedException {
		AuthResponse.Builder authResp = AuthResponse.newBuilder();
		authResp.setStatus(status);
		authResp.setChallengeResponse(ByteString.copyFrom(challengeResponse));

		MasterMessage.Builder message = MasterMessage.newBuilder();
		message.setAuthResponse(authResp.build());

		getChannel().write(message.build());
	}

	/**
	 * Unlike the tellAgentStatus overloads, this fills challengeRequest, carrying the server's
	 * encrypted challenge.
	 */
	private void tellAgentStatusRequest(AuthResponse.AuthStatus status, byte[] challengeRequest) throws IOException,
			InterruptedException {
		AuthResponse.Builder authResp = AuthResponse.newBuilder();
		authResp.setStatus(status);
		authResp.setChallengeRequest(ByteString.copyFrom(challengeRequest));

		MasterMessage.Builder message = MasterMessage.newBuilder();
		message.setAuthResponse(authResp.build());

		getChannel().write(message.build());
	}

	@I18NMessage("Agent did not send us its public key")
	public static final String AGENT_DID_NOT_SEND_PUBLIC_KEY = "Errors.Main.agent-did-not-send-public-key";

	@I18NMessage("Agent's public key does not match the stored public key")
	public static final String AGENTS_PUBLIC_KEY_DOES_NOT_MATCH_STORED = "Errors.Main.agents-public-key-does-not-match-the-stored-public-key";

	@I18NMessage("Agent's OS type does not match the stored OS type (stored: {0}, agent: {1})")
	public static final String AGENT_OS_TYPE_DOES_NOT_MATCH_STORED = "Errors.Main.agent-os-type-does-not-match-stored";

	@Override
	public boolean requiresAuthentication() {
		return false;
	}

	/**
	 * True once the OS type or public key has been written into the Agent during this handshake;
	 * it stays false in recovery mode.
	 */
	public boolean isAgentChanged() {
		return _agentChanged;
	}

	/**
	 * _agentStatus is null until the agent's status info arrives, so calling this earlier throws
	 * NullPointerException.
	 */
	public SystemVersionInfo.OsFlags getOsType() {
		return _agentStatus.getVersion().getOsType();
	}

}
