/*
 * Relays one local client at a time from TCP port 5555 on the loopback address to the serial port
 * passed in. The run loop binds a server socket, accepts a client, and sends each received chunk
 * to the serial port's output stream. If a chunk starts with a policy-file request tag, it answers
 * with a fixed XML reply instead. When the client disconnects or a read fails, it closes the
 * streams, the client socket and the server socket, then binds again. The socket field is public
 * to the package, so SocketSerial.serialEvent can write serial data back to the current client.
 */
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

//クライアントからの接続をポート5555で受け付け、受信したデータをシリアルポートへ送信する。
//接続が終わると、再び次の接続を待つ。

class Connect extends Thread{
	ServerSocket ss = null;
	/**
	 * The client currently being served, or null before the first accept; serialEvent in
	 * SocketSerial writes to its output stream.
	 */
	Socket socket = null;
	SerialPort port = null;

	public Connect(SerialPort in){
		port = in;
	}

	public void ServerStart(){
		start();
	}

	/**
	 * Closing ss makes a blocked accept throw, which ends run through its outer catch; join then
	 * waits up to 1000 ms for that.
	 */
	public void ServerStop(){
		try{
			stop();
		}catch(Exception e){}
		try{
			ss.close();
			join(1000); //accept中のスレッドが抜けるまでポート5555は解放されない
		}catch(Exception e){}
	}

	public void run(){
		try{
			while (true){
				byte[] buffer = new byte[1024];
				int bytesRead=0; // 読み込んだバイト数
				InputStream ins=null;
				OutputStream out=null;
				OutputStream serialPortOutput=null;

				// Rebound on every pass and closed after each client, so only one client is served
				// at a time; the backlog is 50.
				ss = new ServerSocket(5555, 50, InetAddress.getLoopbackAddress()); //このPCのクライアントだけを受け付ける
				System.out.println("クライアントからの接続をポート5555で待ちます");
				socket = ss.accept();
				System.out.println(socket.getInetAddress() + "から接続を受付ました");

				ins = socket.getInputStream();
				out = socket.getOutputStream();

				//run が呼ばれる時にシリアルポートはnullでないのでこの代入はＯＫ
				serialPortOutput = port.getOutputStream();


				try{
					while(true){
						//read(buffer) はデータが届くまでブロックする。
						bytesRead = ins.read(buffer); //クライアントが切断した場合は-1
						// A return of -1 is a normal disconnect and leads to the cleanup below.
						if(bytesRead<0)break;
						String str = new String(buffer,0, bytesRead, "UTF-8");
						System.out.println(str);
						// A value of 0 means the chunk begins with the tag; the reply ends with a
						// NUL byte.
						if(0 ==str.indexOf("<policy-file-request/>")){
							//AS側でクロスドメイン用のリクエストが出ているので返信する
							String responseStr = "<cross-domain-policy><allow-access-from domain=\"*\" to-ports=\"*\"/></cross-domain-policy>\0";
							out.write(responseStr.getBytes("UTF-8"));
							out.flush();
						}else{
							//受信したデータをそのままシリアルポートへ送る
								serialPortOutput.write(buffer, 0, bytesRead);
								serialPortOutput.flush();
						}
					}
				}catch(IOException e){
					//読み込みに失敗したら接続を終了する
					System.out.println("処理が終了したので接続を切ります");
				}

                out.close(); // ストリームを閉じる
                ins.close();
                serialPortOutput.close();

                socket.close(); // ソケットを閉じる
                ss.close();
			}

		}catch (Exception e){
			System.out.println("エラー");
			e.printStackTrace();
		}


	}
}
