/*
 * Keeps the game client talking to the server on its own thread, over either repeated HTTP POST
 * rounds or one long-lived socket, chosen by MainCanvas.networkSetting (below 2 means HTTP). In
 * HTTP mode run() cycles through httpHosts; each round drains MainCanvas.messageQueue into an
 * XOR-chained packet, reads a length-prefixed reply into buffer, and passes it through feed() to
 * processData. processData splits the reply into text lines and binary items, which go to
 * MainCanvas.pendingEvents or to the image, map and channel caches. In socket mode run() only
 * performs the handshake and hands the link to SocketWriter and WorkerThread, which reach its
 * private state through the static accessors at the end. Any instance that is no longer
 * MainCanvas.serverLink stops its loop, and disconnect() decides between reconnecting, auto-login
 * and quitting.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

// 服务器通信线程，处理与游戏服务器的数据交互
public final class ServerLink extends Thread {
	private StreamConnection socket; // 与服务器的 Socket 连接
	
	private InputStream inputStream;  // 从服务器接收数据的输入流
	private OutputStream outputStream;  // 发送数据到服务器的输出流
	
	/**
	 * Sized exactly to the announced reply length in HTTP mode, and kept across resume requests so
	 * a partial body can be completed in place.
	 */
	private byte[] buffer;  // 接收数据的缓冲区
	
	/**
	 * Offset of the next byte to fill in buffer; readBody starts from here, which is how a resumed
	 * request continues where the broken one stopped.
	 */
	private int readPos = 0;  // 当前读取数据的位置
	private static final int CHUNK_SIZE = 128;
	private int firstHostIndex;  // 首次连接的主机索引
	private int hostIndex;  // 当前连接的主机索引
	/**
	 * Static, so it is shared by every instance and by the sender threads; retryLogin also
	 * measures its wait from this value.
	 */
	private static int lastTick;  // 上次发送数据时的帧数
	/**
	 * A 1 keeps pendingPacket so the next round sends the same bytes again; each IOException adds
	 * one, so about ten failed rounds end the host loop.
	 */
	private int status;  // 连接状态/错误计数：0=正常, 1=重发当前数据包, 204=无内容, 100=线程已被替换；≥10 时停止尝试
	private byte[] pendingPacket;  // 待发送的数据包
	private String resumeQuery;  // 断点续传查询字符串
	private int expectedLength;  // 预期接收的数据长度
	/**
	 * Limits socket reconnects in disconnect() to five; run() sets it straight to 5 after every
	 * socket host has failed.
	 */
	private static int failCount;  // 连接失败次数（重连计数）
	private static int loginAttempts;  // 登录尝试次数
	private static int timerStart;
	private static int receivedBytes = 0;  // 已接收字节数
	static int sentBytes = 0;  // 已发送字节数
	
	static Vector pendingChannels = new Vector();  // 待处理的频道数据列表
	
	// 服务器连接线程主循环
	public final void run() {
		// 模式0：HTTP连接模式
		if (MainCanvas.networkSetting < 2) {
			// The current time modulo the host count picks a start host, spreading clients over
			// the list; with 3 hosts and a time ending in ...7, the start is 7 % 3 = 1.
			hostIndex = (int) (System.currentTimeMillis() % MainCanvas.httpHosts.length);  // 随机选择起始主机
			firstHostIndex = hostIndex;  // 记录首次连接主机
			
			// 遍历所有可用主机尝试连接
			while (true) {
				String gateway = MainCanvas.gatewayAddress;
				// Everything from the first '#' on is dropped before the gateway is put into a
				// URL; "a/b#x" becomes "a/b".
				int hashPos = gateway.indexOf('#');
				if (hashPos >= 0) {
					gateway = gateway.substring(0, gateway.indexOf('#'));
				}
				
				String url = "http://" + MainCanvas.httpHosts[hostIndex] + "/" + gateway;  // 构建直连 URL
				String host = MainCanvas.httpHosts[hostIndex];
				String proxyUrl = "http://10.0.0.172:80/" + gateway;  // 代理服务器地址
				HttpConnection conn = null;
				byte lowByte = 0;  // 响应的首字节
				
				try {
					// 主循环：持续通信，直到本线程不再是当前的服务器连接
					while (MainCanvas.serverLink == this) {
						// 模式0：使用断点续传
						if (resumeQuery != null) {					
							// 通过网关代理连接
							if ( (MainCanvas.networkSetting % 2) == 0) {
								// An even networkSetting routes the request through the fixed
								// proxy and names the real host in X-Online-Host; an odd one opens
								// the host URL directly.
								conn = (HttpConnection) Connector.open(proxyUrl + "/" + 
										MainCanvas.clientId + ".jsp" + resumeQuery, Connector.READ_WRITE, true);
								conn.setRequestProperty("X-Online-Host", host);
							} else {
								conn = (HttpConnection) Connector.open(url + "/" + 
										MainCanvas.clientId + ".jsp" + resumeQuery, Connector.READ_WRITE, true);
							}
							configureConnection(conn);  // 配置连接属性
							// Asking for the response code finishes the POST with an empty body,
							// as nothing is written in a resume round.
							int responseCode = conn.getResponseCode();
							if (responseCode < 300) {  // 检查响应码
								if (responseCode == 204) {  // 204: 无内容
									status = 204;
									break;
								}
								
								inputStream = conn.openDataInputStream();  // 打开输入流读取响应
								readBody(inputStream);
							}
							
						} else if (MainCanvas.frameCounter - lastTick >= 13 || MainCanvas.messageQueue.size() > 0) {
							// 距上次发送已过 13 帧或有待发消息时发送
							lastTick = MainCanvas.frameCounter;
							
							// 连接到服务器并发送心跳包
							if ( (MainCanvas.networkSetting % 2) == 0) {
								conn = (HttpConnection) Connector.open(proxyUrl + "/" + 
										MainCanvas.clientId + ".jsp" + "?sn=" + MainCanvas.sequenceNumber, Connector.READ_WRITE, true);
								conn.setRequestProperty("X-Online-Host", host);
							} else {
								conn = (HttpConnection) Connector.open(url + "/" + 
										MainCanvas.clientId + ".jsp" + "?sn=" + MainCanvas.sequenceNumber, Connector.READ_WRITE, true);
								System.out.println("server = " + url + "/" + 
										MainCanvas.clientId + ".jsp" + "?sn=" + MainCanvas.sequenceNumber);
							}
							
							configureConnection(conn);  // 配置连接属性
							
							// When the last round failed with status 1, the already encrypted
							// packet is sent unchanged instead of draining the queue again.
							if (status == 0 || pendingPacket == null) {
								pendingPacket = buildPacket();  // 构建标准数据包
							}
							
							sentBytes += pendingPacket.length;
							conn.setRequestProperty("Content-Length", pendingPacket.length + "");
							outputStream = conn.openDataOutputStream();
							outputStream.write(pendingPacket);  // 发送数据
							outputStream.close();
							outputStream = null;
							
							int responseCode = conn.getResponseCode();  // 获取响应码
							if (responseCode == 204) {  // 204: 服务器无数据
								status = 204;
								break;
							}
							
							if (responseCode >= 300) {  // 响应码异常时继续循环
								status = 1;
								conn.close();
								continue;
							}
							
							inputStream = conn.openDataInputStream();  // 读取服务器响应
							// The first two reply bytes are a little-endian length masked with
							// lengthMask; bytes 0x10 and 0x01 give 0x10 + 0x100 = 272 before
							// unmasking.
							lowByte = (byte) inputStream.read();  // 读取首字节
							int highByte = (inputStream.read() & 255) << 8;
							int packetLength = (lowByte & 255) + highByte;
							packetLength ^= MainCanvas.lengthMask;  // 解除长度掩码
							// With no mask, a reply beginning "<?" reads as 0x3F3C = 16188;
							// setting lastTick to -100 makes the next round start at once.
							if (MainCanvas.lengthMask == 0 && lowByte == 60 && packetLength == 16188) {
								// 特殊情况：响应以 "<?" 开头（不是游戏数据），下次重发当前数据包
								lastTick = -100;
								status = 1;
								inputStream.close();
								inputStream = null;
								conn.close();
								continue;
								
							} else if (packetLength == '\uffff') {  // 0xFFFF: 停止连接
								status = 11;
								break;
							
							} else {
								expectedLength = packetLength;  // 预期数据长度
								buffer = new byte[packetLength];  // 分配缓冲区
								// Each new reply must be read from offset 0; a stale readPos would
								// skip the start of the fresh buffer.
								resetReadPos(this, 0);
								readBody(inputStream);  // 读取数据体
							}
						}

						// A body cut short leaves resumeQuery set, so it is not processed until a
						// resume round has filled the rest of the buffer.
						if (buffer != null && resumeQuery == null) {
							MainCanvas.xorUnmixBytes(buffer, lowByte);
							feed(this, buffer);
							buffer = null;
							resetReadPos(this, 0);
						}
						
						// 关闭IO流
						if (outputStream != null) {
							outputStream.close();
							outputStream = null;
						}

						if (inputStream != null) {
							inputStream.close();
							inputStream = null;
						}

						if (conn != null) {
							conn.close();
							conn = null;
						}

						// Reaching this point means the round succeeded, so any earlier error
						// count is cleared and the next round builds a new packet.
						status = 0;  // 重置状态
						Thread.yield();
						Thread.sleep(100L);  // 睡眠100ms
					}

					// 线程停止标记
					if (MainCanvas.serverLink != this) {
						status = 100;
						break;
					}

				} catch (IOException e) {
					e.printStackTrace();  // 打印 IO 异常
					status++;  // 状态 +1，表示一般异常
				} catch (SecurityException e) {
					e.printStackTrace();  // 打印 安全异常
					status += 12;  // 状态 +12，表示安全异常
					break;  // 不再尝试其他主机
				} catch (Exception e) {
					e.printStackTrace();  // 打印其他异常
					status = 13;  // 状态 =13，不再尝试其他主机
					break;
				} finally {
					// 确保所有资源都被释放
					try {
						if (inputStream != null) {
							inputStream.close();
							inputStream = null;
						}
					} catch (Exception e) {
					}

					try {
						if (outputStream != null) {
							outputStream.close();
							outputStream = null;
						}
					} catch (Exception e) {
					}

					try {
						if (conn != null) {
							conn.close();
							conn = null;
						}
					} catch (Exception e) {
					}
				}
				
				// Each failed round moves to the next host with wraparound; only status reaching
				// 10 ends this loop, not a full pass over the list.
				hostIndex++;
				// 切换到下一个主机
				if (hostIndex == MainCanvas.httpHosts.length) {
					hostIndex = 0;
				}
				
				// 根据状态决定是否继续尝试
				if (status >= 10) {
					break;  // 错误过多，停止尝试
				}
			}

			disconnect();
			return;

		} else {
			// 模式1：Socket连接模式
			hostIndex = (int) (System.currentTimeMillis() % MainCanvas.socketHosts.length);
			firstHostIndex = hostIndex;
			
			// 循环尝试所有主机
			while (!connect()) {
				hostIndex++;
				
				// 循环到数组末尾时重置
				if (hostIndex > MainCanvas.socketHosts.length - 1) {
					hostIndex = 0;
				}
				
				// 如果遍历一遍仍无法连接，标记永久失败
				if (hostIndex == firstHostIndex) {
					failCount = 5;
					disconnect();
					return;
				}
			}
			
			(new SocketWriter(this)).start();  // 启动通信线程
			(new WorkerThread(this)).start();  // 启动通信线程
			return;
		}
	}
	
	//  构建发送数据包
	private static byte[] buildPacket() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// 预留两个字节用于存储包长度
		baos.write(0);
		baos.write(0);
		
		// 将消息队列中的内容到数据包中
		for (int i = MainCanvas.messageQueue.size(); i > 0 && MainCanvas.messageQueue.size() > 0; i--){
			String msg = (String) MainCanvas.messageQueue.elementAt(0);
			byte[] data = (msg).getBytes("UTF-8");
			if (baos.size() + data.length > 512) {
				break;  // 数据包过大则停止添加
			}
			
			baos.write(data);
			baos.write(10);  // 添加换行符
			System.out.println("send: " + msg);
			MainCanvas.messageQueue.removeElementAt(0);
		}
		
		// 获取完整数据包
		byte[] packet = baos.toByteArray();
		baos.close();
		
		// 计算数据包长度并加密
		int length = packet.length - 2;
		// The length is XORed with lengthMask plus sequenceNumber; a 3-byte body with mask 0 and
		// sequence 5 gives header 3 ^ 5 = 6, stored low byte first.
		int mask = MainCanvas.lengthMask + (int) MainCanvas.sequenceNumber;
		int header = length ^ mask;
		packet[0] = (byte) header;
		packet[1] = (byte) (header >> 8);
		byte key = packet[0];
		
		// XOR 加密数据包内容
		for (int i = 2; i < packet.length; i++) {
			// Each body byte is XORed with the previous encrypted byte, starting from the low
			// header byte, so the receiver can undo it byte by byte in order.
			packet[i] = (byte) (packet[i] ^ key);
			key = packet[i];
		}
		
		lastTick = MainCanvas.frameCounter;  // 更新最后发送帧数
		return packet;
	}
	
	// 分段读取响应数据，支持断点续传
	private int readBody(InputStream inputStream) throws IOException {
		// 循环读取直到读完所有数据
		while (readPos < expectedLength) {
			// 确定本次读取的字节数（最多 CHUNK_SIZE 字节）
			int chunkSize = expectedLength - readPos > CHUNK_SIZE ? 
					CHUNK_SIZE : expectedLength - readPos;
			int bytesRead = inputStream.read(buffer, readPos, chunkSize);
			
			// 检查是否连接中断，网络有问题时生成恢复查询字符串
			if (bytesRead < 0) {
				// End of stream before the body is complete records the offset, so the next round
				// asks the server for the rest from there.
				resumeQuery = "?pos=" + readPos;  // 保存当前位置用于恢复
				break;
			}
			
			readPos += bytesRead;
		}
		// A full buffer clears any earlier resume query, letting run() process the data.
		if (readPos >= buffer.length) {
			resumeQuery = null;
		}
		return readPos;
	}
	
	// 配置 HTTP 连接的请求头属性
	private static void configureConnection(HttpConnection conn) throws IOException {
		// POST with "Connection: close" gives one request per connection, which matches run()
		// closing and reopening every round.
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "close");  // 连接结束后关闭
		conn.setRequestProperty("Pragma", "no-cache");  // 禁用缓存
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		conn.setRequestProperty("accept", "*/*");
	}
	
	// 建立 Socket 连接
	private boolean connect() {
		try {
			if (MainCanvas.networkSetting == 3) {
				socket = (StreamConnection) Connector.open("socket://10.0.0.172:80");
				outputStream = socket.openOutputStream();
				inputStream = socket.openInputStream();
				
				String connectCmd = "CONNECT " +
					MainCanvas.socketHosts[hostIndex] + " HTTP/1.1\r\n\r\n";
				outputStream.write(connectCmd.getBytes());
				outputStream.flush();
				
				int available;
				int waited = 0;
				// Polls every 35 ms for the proxy's answer; 300 polls is about ten seconds before
				// the next host is tried.
				while ((available = inputStream.available()) <= 0) {
					if (++waited > 300) {  // 约10秒无应答，换下一个主机
						throw new IOException("proxy timeout");
					}
					Thread.yield();
					Thread.sleep(35L);
				}
				
				// The proxy's answer is read and discarded; only its arrival matters here.
				byte[] data = new byte[available];
				inputStream.read(data);
				
			} else {
				System.out.println("proxy " + MainCanvas.socketHosts[hostIndex]);
				socket = (StreamConnection) Connector.open("socket://" + MainCanvas.socketHosts[hostIndex]);
				outputStream = socket.openOutputStream();
				inputStream = socket.openInputStream();
			}
			
			String gateway = MainCanvas.gatewayAddress;  // 游戏服务器地址
			if (gateway.indexOf('#') >= 0) {
				gateway = gateway.substring(0, gateway.indexOf('#'));
			}
			
			System.out.println("city " + gateway);
			String connectCmd = "CONNECT " + gateway + "\n";
			outputStream.write(connectCmd.getBytes());
			outputStream.flush();
			// Setting the seed to zero makes the length rotation in buildAckPacket start over on
			// every new socket connection.
			MainCanvas.packetSeed = 0;  // 重置计数器
			byte[] packet = buildHandshake();
			outputStream.write(packet);
			outputStream.flush();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				if (socket != null) {
					socket.close();
					socket = null;
				}
				if (outputStream != null) {
					outputStream.close();
					outputStream = null;
				}
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			} catch (Exception e) {
			}
			return false;
		}
	}
	
	// 构建握手数据包
	private static byte[] buildHandshake() throws IOException {
		// 如果没有收到的令牌，创建一个默认的
		if (MainCanvas.ackTokens.size() == 0) {
			byte[] emptyToken = new byte[] { 0, 0, 0, 0 };
			MainCanvas.ackTokens.addElement(emptyToken);
		}
		
		// 移除旧的令牌
		while (MainCanvas.ackTokens.size() > 1) {
			MainCanvas.ackTokens.removeElementAt(0);
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(128);  // 0x80 = 128
		baos.write(94);  // 0x5E = 94
		
		// A clientId shorter than two characters selects a different header pair and leaves out
		// the id line and token below.
		if (MainCanvas.clientId.length() < 2) {
			baos.write(120);  // 0x78 = 120
			baos.write(120);
		} else {
			baos.write(114);  // 0x72 = 114
			baos.write(114);
		}
		
		baos.write(128);
		baos.write("kawa".getBytes());  // 发送 "kawa" 作为关键字
		baos.write(10);  // 换行符
		
		if (MainCanvas.clientId.length() > 1) {
			baos.write(MainCanvas.clientId.getBytes());
			baos.write(10);
			baos.write((byte[]) MainCanvas.ackTokens.firstElement());  // 发送最早收到的令牌
		}
		
		byte[] packet = baos.toByteArray();
		baos.close();
		return packet;
	}
	
	// 断开连接并清理资源
	private void disconnect() {
		MainCanvas.sceneController.connected = false;
		
		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}

			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}

			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}

		} catch (Exception e) {
		}
		
		// 只有本线程是当前的服务器连接时才执行错误处理
		if (MainCanvas.serverLink == this) {
			// 尝试重新连接
			if (failCount < 5 && MainCanvas.networkSetting > 1) {
				failCount++;
				System.out.println("socketFail " + failCount);
				MainCanvas.serverLink = new ServerLink();  // 创建新的连接线程
				MainCanvas.serverLink.start();
				return;
			}
			
			// 检查是否需要自动登录
			if (MainCanvas.sceneController.autoConnParams != null) {
				MainCanvas.pendingEvents.addElement("<pmg(c:[]确定|[\u001b<quitgame]退出)>准备启动自动连接");
				retryLogin();  // 尝试重新登录
				
			} else {  // fail to connect socket
				MainCanvas.loadingTicks = -1;
				MainCanvas.serverLink = null;
				MainCanvas.pendingEvents.addElement("<pmg(c:[\u001b<quitgame]确定|)>连接中断，退出程序。");
			}
		}
	}
	
	// 尝试重新登录
	private static boolean retryLogin() {
		int maxAttempts = (Integer.parseInt(MainCanvas.sceneController.autoConnParams[2]));
		if (loginAttempts >= maxAttempts) {
			MainCanvas.messageQueue.removeAllElements();
			MainCanvas.pendingEvents.addElement("<pmg>登录次数已满，请电话联系客服，确认当前此服此线是否正在维护，或者确认本机的网络连接是否正常。");
			return true;
			
		} else {
			try {
				// Seconds become frames by dividing by 150 ms per frame; "5" gives 5000 / 150 = 33
				// frames to wait after lastTick.
				int delay = Integer.parseInt(MainCanvas.sceneController.autoConnParams[1]) * 1000 / 150;
				while (MainCanvas.frameCounter - lastTick < delay) {
					Thread.sleep(100L);
				}
				
			} catch (Exception e) {
			}
			
			// Clearing the current link before sending the login message lets the sending side
			// start a new connection.
			MainCanvas.serverLink = null;
			MainCanvas.sendMessage(MainCanvas.sceneController.autoConnParams[0]);
			loginAttempts++;
			return false;
		}
	}
	
	// 处理接收到的数据，解析并分类不同类型的消息
	private void processData(byte[] data) {
		receivedBytes += data.length;
		String msg = null;
		int pos = 0;
		
		// 循环解析数据包，直到所有数据处理完毕
		while (pos < data.length - 2) {

			// A first byte from 0 to 8 starts a binary item; any other value starts a
			// newline-ended text line.
			if (data[pos] < 0 || data[pos] > 8) {
				int endPos;
				for (endPos = pos; endPos < data.length && data[endPos] != 10; endPos++) {
				}
				
				// 没有换行符时剩余文本不完整，停止解析
				if (endPos >= data.length) {
					break;
				}
				
				// Lines are kept only if they start with a printable byte or a UTF-8 lead byte
				// (-64 to -17 as signed bytes); other starts are skipped up to the newline.
				if (data[pos] <= -17 && data[pos] >= -64 || data[pos] > 8) {
					byte[] textBytes = new byte[endPos - pos];
					System.arraycopy(data, pos, textBytes, 0, textBytes.length);
					
					try {
						msg = new String(textBytes, "UTF-8");
						
					} catch (Exception e) {
						msg = new String(textBytes);
					}
					
					// 删除控制字符
					StringBuffer sb = new StringBuffer(msg);
					int i = 0;
					while (i < sb.length()) {
						// Characters below code 10 are removed, while newlines are already cut off
						// by the line split.
						if (sb.charAt(i) < 10) {
							sb.deleteCharAt(i);
						} else {
							i++;
						}
					}
					
					msg = sb.toString();
					System.out.println("received:" + msg);
					msg = msg.trim();
					MainCanvas.pendingEvents.addElement(msg);
				}
				
				pos = endPos + 1;
				
			// mapdata
			} else if (data[pos + 2] == 127) {
				int endPos;
				// A map item is a zero-ended key after the three header bytes, then a two-byte
				// little-endian length and that many value bytes.
				for (endPos = pos + 3; data[endPos] != 0 && endPos < data.length; endPos++) {
				}
				byte[] keyBytes = new byte[endPos - (pos + 3)];
				System.arraycopy(data, pos + 3, keyBytes, 0, keyBytes.length);
				MainCanvas.cacheKey = new String(keyBytes);
				
				int len = (data[++endPos] & 255) + ((data[++endPos] & 255) << 8);
				byte[] valueBytes = new byte[len];
				System.arraycopy(data, ++endPos, valueBytes, 0, len);
				MainCanvas.cacheValue = valueBytes;
				pos = endPos + len;
				System.out.println("pushed map " + MainCanvas.cacheKey + "(" + len + ")");
				
			// image data
			} else if (data[pos + 2] == 126) {
				pos = readImageEntry(data, pos + 3);
				
			} else if (data[pos + 2] == 125) {
				pos = readChannelPush(data, pos + 3);
				
			} else if (data[pos + 2] == 124) {
				// do nothing: skip the item's three bytes
				pos += 3;
				
			} else {
				// Any other binary item is its two header bytes plus a big-endian length; bytes
				// 0x00 0x05 give a 7-byte item passed whole to pendingEvents.
				int length = (data[pos] << 8) + (data[pos + 1] & 255) + 2;
				if (pos + length > buffer.length) {
					break;
				}
				
				byte[] packet = new byte[length];
				System.arraycopy(data, pos, packet, 0, length);
				MainCanvas.pendingEvents.addElement(packet);
				pos += length;
			}
		}
		
		MainCanvas.sequenceNumber++;
	}
	/**
	 * Reads an image item as a zero-ended name, two-byte little-endian length and image bytes,
	 * returning the offset after them; a one-byte name clears imageCache instead.
	 */
	private static int readImageEntry(byte[] data, int pos) {
		int endPos;
		for (endPos = pos; data[endPos] != 0 && endPos < data.length; endPos++) {}
		
		if (endPos == pos + 1) {
			MainCanvas.imageCache.clear();
		} else {
			byte[] nameBytes = new byte[endPos - pos];
			System.arraycopy(data, pos, nameBytes, 0, nameBytes.length);
			String name = new String(nameBytes);
			
			int length = (data[++endPos] & 255) + ((data[++endPos] & 255) << 8);
			MainCanvas.imageCache.put(name, Image.createImage(data, ++endPos, length));
			endPos += length;
		}
		return endPos;
	}
	
	/**
	 * A zero count moves GameChannel.pendingDownload into pendingChannels; otherwise each of count
	 * records is length, id and payload, cached under the id as decimal text.
	 */
	private static int readChannelPush(byte[] data, int pos) {
		byte count;
		if ((count = data[pos]) == 0) {
			pendingChannels.addElement(GameChannel.pendingDownload);
			GameChannel.pendingDownload = null;
			return pos;
		} else {
			for (pos++; count > 0; count--) {
				// size
				int length = (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
				
				// id
				int id = (data[pos + 2] & 255) + ((data[pos + 3] & 255) << 8);
				String name = "" + id;
				byte[] chunk = new byte[length];
				System.arraycopy(data, pos + 4, chunk, 0, length);
				pos += 4 + length;
				GameChannel.cacheBytes(name, chunk);
				System.out.println("pushed ch " + name);
			}
			
			GameChannel.pendingDownload = null;
			return pos;
		}
	}

	static OutputStream getOutputStream(ServerLink link) {
		return link.outputStream;
	}

	static int getLastTick() {
		return lastTick;
	}

	/**
	 * Builds one socket packet: the newest ack token, two header bytes and newline-ended queued
	 * messages within 512 bytes; returns null when the six bytes are all zero and nothing was
	 * queued.
	 */
	static byte[] buildAckPacket(ServerLink link) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		while (MainCanvas.ackTokens.size() > 1) {
			MainCanvas.ackTokens.removeElementAt(0);
		}
		byte[] ack = (byte[]) MainCanvas.ackTokens.firstElement();
		buf.write(ack);
		buf.write(0);
		buf.write(0);

		for(int count = MainCanvas.messageQueue.size(); count > 0 && MainCanvas.messageQueue.size() > 0; --count) {
			String msg = (String)MainCanvas.messageQueue.elementAt(0);
			byte[] bytes = msg.getBytes("UTF-8");
			if(buf.size() + bytes.length > 512) {
				break;
			}

			buf.write(bytes);
			buf.write(10);
			System.out.println("send: " + msg);
			MainCanvas.messageQueue.removeElementAt(0);
		}

		byte[] data = buf.toByteArray();
		buf.close();
		if(data.length == 6 && data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 0 && data[4] == 0 && data[5] == 0) {
			lastTick = MainCanvas.frameCounter;
			return null;
		} else {
			// Advances packetSeed as a linear congruential sequence; bits 16 to 19 plus the first
			// token byte, masked to 0–15, give the rotation for this packet.
			MainCanvas.packetSeed = MainCanvas.packetSeed * 214013 + 2531011;
			int shift = (((MainCanvas.packetSeed & 983040) >>> 16) + ack[0]) & 15;
			int length = data.length - 6;
			// 长度按 16 位循环右移
			int header = (length >>> shift) | (length << (16 - shift));
			data[4] = (byte)header;
			data[5] = (byte)(header >> 8);

			byte xorKey;
			xorKey = data[4];
			// The body is chained with XOR as in buildPacket, but starting from the low header
			// byte at index 4.
			for(int i = 6; i < data.length; ++i) {
				data[i] = (byte)(data[i] ^ xorKey);
				xorKey = data[i];
			}

			lastTick = MainCanvas.frameCounter;
			return data;
		}
	}
	/**
	 * Stores and returns the value so callers can assign and use it in one expression.
	 */
	static int setTimerStart(int value) {
		timerStart = value;
		return value;
	}

	static int getTimerStart() {
		return timerStart;
	}

	static int getFailCount() {
		return failCount;
	}

	/**
	 * Returns the count before the increment.
	 */
	static int incrementFailCount() {
		return failCount++;
	}

	/**
	 * Every error ends in disconnect(), which may start a reconnect thread.
	 */
	static void onError(ServerLink link, Exception e) {
		link.disconnect();
	}

	/**
	 * Sets the field to null and returns null; the stream argument is not used.
	 */
	static OutputStream clearOutputStream(ServerLink link, OutputStream stream) {
		return link.outputStream = null;
	}

	static StreamConnection getSocket(ServerLink link) {
		return link.socket;
	}

	static StreamConnection clearSocket(ServerLink link, StreamConnection connection) {
		return link.socket = null;
	}

	/**
	 * Always sets readPos to zero and returns zero, whatever value is passed.
	 */
	static int resetReadPos(ServerLink link, int value) {
		link.readPos = 0;
		return 0;
	}

	static InputStream getInputStream(ServerLink link) {
		return link.inputStream;
	}

	static byte[] getBuffer(ServerLink link) {
		return link.buffer;
	}

	static byte[] setBuffer(ServerLink link, byte[] value) {
		link.buffer = value;
		return value;
	}

	static int getReadPos(ServerLink link) {
		return link.readPos;
	}

	/**
	 * Returns the new offset, so the caller can compare it with the buffer length.
	 */
	static int advanceReadPos(ServerLink link, int delta) {
		return link.readPos += delta;
	}

	/**
	 * Passes data to processData, the single path by which received bytes reach pendingEvents and
	 * the caches.
	 */
	static void feed(ServerLink link, byte[] data) {
		link.processData(data);
	}

	/**
	 * Always sets the reconnect count to zero, whatever value is passed.
	 */
	static int resetFailCount(int value) {
		failCount = 0;
		return 0;
	}

	static InputStream clearInputStream(ServerLink link, InputStream stream) {
		return link.inputStream = null;
	}
}
