/*
 * Builds a Swing window that lists serial ports not owned by another program and lets the user
 * choose baud rate, data bits, parity, stop bits and flow control. Pressing Connect opens the
 * chosen port with those settings and starts a Connect server that forwards socket data to the
 * port. It also registers this window for data-available events, so bytes from the port go back to
 * the current client. Ownership callbacks swap the Connect and Disconnect buttons as the port
 * opens and closes. Each combo box index must match the value array with the same order in
 * actionPerformed.
 */
import gnu.io.CommPortIdentifier;
import gnu.io.CommPortOwnershipListener;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

class SocketSerial extends JFrame implements CommPortOwnershipListener, SerialPortEventListener, ActionListener{

	CommPortIdentifier portId;
	Enumeration portList;
	SerialPort port;
	/**
	 * Filled by getPort before CBport is built from it; stays empty if no free serial port is
	 * found.
	 */
	Vector portNames = new Vector();
	JPanel p1,p2;
	JButton cbt = new JButton("接続");
	JComboBox CBport, CBbaudrate, CBdata, CBparity, CBstop, CBflow;
	JButton dcbt = new JButton("切断");
	Connect cnt;



	SocketSerial()
	{
		// Same order as the baud array in actionPerformed; index 6 is "9600", which becomes the
		// default.
		String [] baudrate = {"100","300","600","1200","2400","4800",
								"9600", "14400","19200","38400","57600",
								"115200", "230400", "460800","921600"};
		CBbaudrate = new JComboBox(baudrate);
		CBbaudrate.setSelectedIndex(6);

		String [] data= {"5 bit", "6 bit", "7 bit", "8 bit"};
		CBdata = new JComboBox(data);
		CBdata.setSelectedIndex(3);

		String [] parity = {"even", "mark", "none", "odd", "space"};
		CBparity = new JComboBox(parity);
		CBparity.setSelectedIndex(2);

		String [] stop = {"1 bit", "1 1/2 bit", "2 bit"};
		CBstop = new JComboBox(stop);
		CBstop.setSelectedIndex(0);

		String [] flow = {"none", "hardware", "Xon/Xoff"};
		CBflow = new JComboBox(flow);
		CBflow.setSelectedIndex(0);

		cbt.addActionListener(this);
		dcbt.addActionListener(this);


		//検索中の表示
		JLabel LB1 = new JLabel("シリアルポート検索中");

		// A temporary "searching" panel is shown while getPort runs, then swapped out at 185.
		p1 = new JPanel();
		p1.setBounds( 0 ,100 ,500 ,100 );
		p1.add(LB1);
		this.getContentPane().add(p1, BorderLayout.CENTER);

		//ウインドウサイズ
		this.setDefaultCloseOperation(EXIT_ON_CLOSE);
		// With a null layout, every panel needs explicit setBounds to appear.
		this.setLayout(null);
		this.setBounds( 10 ,10 ,500 ,500 );
		this.setTitle("Flash Serial Program");
		this.setVisible(true);
		this.repaint();

		//使用可能なシリアルポートを検索してプルダウンにする。
		getPort();

		this.getContentPane().remove(p1);
		// Six rows of label/control pairs, one for each setting.
		p1 = new JPanel(new GridLayout(6,2));
		p1.setBounds( 60 ,10 ,380 ,200 );

		JLabel LB2 = new JLabel("ポート：");
		p1.add(LB2);
		CBport = new JComboBox((String[])portNames.toArray(new String[0]));
		p1.add(CBport);

		JLabel LB3 = new JLabel("ボーレート：");
		p1.add(LB3);
		p1.add(CBbaudrate);


		JLabel LB4 = new JLabel("データ：");
		p1.add(LB4);
		p1.add(CBdata);

		JLabel LB5 = new JLabel("パリティ：");
		p1.add(LB5);
		p1.add(CBparity);


		JLabel LB6 = new JLabel("ストップ：");
		p1.add(LB6);
		p1.add(CBstop);

		JLabel LB7 = new JLabel("フロー制御：");
		p1.add(LB7);
		p1.add(CBflow);


		p2 = new JPanel();
		p2.setBounds( 0 ,230 ,500 ,50 );
		p2.add(cbt);

		this.getContentPane().add(p1);
		this.getContentPane().add(p2);
		this.setVisible(true);
		this.repaint();
	}


	/**
	 * Each call appends to portNames without clearing it first, so a second call would add
	 * duplicate names.
	 */
	public void getPort(){
		portList = CommPortIdentifier.getPortIdentifiers();

		while (portList.hasMoreElements()) {
			CommPortIdentifier port = (CommPortIdentifier) portList.nextElement();
			System.out.println("Port Name : "+port.getName());

			// Skips ports another program already owns and non-serial port types.
			if (port.isCurrentlyOwned()==false && port.getPortType() == CommPortIdentifier.PORT_SERIAL) { //現在ほかのプログラムから使われてない、シリアルなポートを探します

				portNames.add(port.getName());
			}
		}
	}

	/**
	 * Called because actionPerformed registers this window before opening the port. PORT_OWNED
	 * replaces Connect with Disconnect and locks the port choice; PORT_UNOWNED reverses this.
	 */
	public void ownershipChange(int type)
	{
		if ( type == CommPortOwnershipListener.PORT_OWNED )
		{
			System.out.println( "ポートオープン" );
			p2.remove(cbt);
			CBport.setEnabled(false);

			p2.add(dcbt);
			this.setVisible(true);
			this.repaint();
		}
		else if ( type == CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED )
		{
			System.out.println( "ポートオープン要求" );

		}
		else if ( type == CommPortOwnershipListener.PORT_UNOWNED )
		{
			System.out.println( "ポート開放" );
			p2.remove(dcbt);
			CBport.setEnabled(true);
			p2.add(cbt);
			this.repaint();
		}

	}

	/**
	 * Runs after notifyOnDataAvailable(true). It reads up to 10240 bytes from the port and writes
	 * them to the client socket held by cnt. If no client has connected yet, cnt.socket is null
	 * and the resulting exception is only printed.
	 */
	public void serialEvent(SerialPortEvent event)
	{
		if (event.getEventType() == SerialPortEvent.DATA_AVAILABLE)
		{
			System.out.println( "DATA_AVAILABLE" );
			try
			{
				InputStream in = port.getInputStream();
				OutputStream os = cnt.socket.getOutputStream();
				byte [] buffer = new byte[10240];
				int size = in.read(buffer);
				System.out.println( size + "bytes" );
				// Decoded with the platform default charset only for logging; the bytes are sent
				// unchanged.
				System.out.println(new String(buffer, 0, size));
				os.write(buffer,0, size);

			}
			catch (Exception e)
			{
				System.out.println( e );
			}
		}
	}


	public void actionPerformed(ActionEvent e)
	{
		System.out.println( "actionPerformed" );
		if(e.getSource().equals(cbt))
		{
			try
			{
				// These arrays line up with the combo lists, so choosing "19200" (index 8) yields
				// baud[8] = 19200.
				int [] baud = {100,300,600,1200,2400,4800,9600,14400,19200,38400,57600,115200,230400,460800,921600};
				int [] data = {SerialPort.DATABITS_5, SerialPort.DATABITS_6, SerialPort.DATABITS_7, SerialPort.DATABITS_8};
				int [] parity = {SerialPort.PARITY_EVEN, SerialPort.PARITY_MARK, SerialPort.PARITY_NONE, SerialPort.PARITY_ODD, SerialPort.PARITY_SPACE};
				int [] stop = {SerialPort.STOPBITS_1, SerialPort.STOPBITS_1_5, SerialPort.STOPBITS_2};
				// "hardware" sets RTS/CTS for both directions and "Xon/Xoff" sets software flow
				// control for both.
				int [] flow = {SerialPort.FLOWCONTROL_NONE, SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT, SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT};

				portId = CommPortIdentifier.getPortIdentifier((String)CBport.getSelectedItem());
				// Registered before open so the PORT_OWNED callback fires when the port opens.
				portId.addPortOwnershipListener(this);

				// Waits up to 2000 ms if another owner holds the port; if it is still held,
				// PortInUseException follows.
				port = (SerialPort)portId.open("ApplicationName", 2000);
				try
				{
					// The argument order is baud, data bits, stop bits, parity.
					port.setSerialPortParams
					(
						baud[CBbaudrate.getSelectedIndex()],
						data[CBdata.getSelectedIndex()],
						stop[CBstop.getSelectedIndex()],
						parity[CBparity.getSelectedIndex()]
					);
				}
				catch (UnsupportedCommOperationException exce)
				{
					System.out.println( exce );
					// Releases the port on rejected settings, which triggers PORT_UNOWNED and
					// restores the Connect button.
					port.close();
					JOptionPane.showMessageDialog(this,"ポートが開けません","エラー", JOptionPane.ERROR_MESSAGE);
					return;
				}

				try
				{
					// A rejected flow-control mode is only logged, and the port stays open with
					// the other settings.
					port.setFlowControlMode(flow[CBflow.getSelectedIndex()]);
				}
				catch (UnsupportedCommOperationException exce)
				{
					System.out.println( exce );
				}

				//既存のサーバーがあれば停止してから作り直す
				if(cnt != null){
					// Stopping the old server frees port 5555 before the new Connect binds it.
					cnt.ServerStop();
					cnt = null;
				}
				// The new server gets the opened port, whose output stream its run loop uses.
				cnt = new Connect(port);
				cnt.ServerStart();
				Thread.sleep(1000);
				port.setDTR(true);
				port.setRTS(false);
				// addEventListener throws TooManyListenersException if a listener is already set;
				// that case is caught below.
				port.addEventListener(this);
				port.notifyOnDataAvailable(true);


			}
			catch(NoSuchPortException exce)
			{
				// This error, PortInUseException and TooManyListenersException each show the same
				// error dialog.
				System.out.println( exce );
				JOptionPane.showMessageDialog(this,"ポートが開けません","エラー", JOptionPane.ERROR_MESSAGE);
			}
			catch(PortInUseException exce)
			{
				System.out.println( exce );
				JOptionPane.showMessageDialog(this,"ポートが開けません","エラー", JOptionPane.ERROR_MESSAGE);
			}
			catch(TooManyListenersException exce)
			{
				System.out.println( exce );
				JOptionPane.showMessageDialog(this,"ポートが開けません","エラー", JOptionPane.ERROR_MESSAGE);
			}
			catch (Exception exce)
			{
				// Any other failure is only printed, with no dialog.
				System.out.println( exce );
			}
		}
		else if(e.getSource().equals(dcbt))
		{
			// Turns off data events before closing; the close fires PORT_UNOWNED, which restores
			// the Connect button.
			port.notifyOnDataAvailable(false);
			port.close();
		}

	}

}
