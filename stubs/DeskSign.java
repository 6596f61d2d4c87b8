// 桌牌替身：代替真实的桌牌设备（不是设备的实现），供示例和测试使用。
// 用法：java stubs/DeskSign.java DIR
// 监听 8088 端口；每个连接读 64 字节头并应答，收图片直到结束指令（第 64 字节为 08），
// 存为 DIR/<连接的本地地址>.jpg，并打印一行。
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class DeskSign {
	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]);
		dir.mkdirs();
		ServerSocket server = new ServerSocket(8088);
		System.out.println("桌牌替身监听端口 8088");
		while (true) {
			Socket client = server.accept();
			new Thread(() -> receive(client, dir)).start();
		}
	}

	static void receive(Socket client, File dir) {
		try (Socket s = client) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] header = new byte[64];
			in.readFully(header);
			s.getOutputStream().write("ok".getBytes("UTF-8"));
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) != -1) {
				received.write(buffer, 0, length);
				byte[] data = received.toByteArray();
				int end = data.length - 64;
				// 结束指令：与头相同的前 36 字节，第 64 字节为 08
				if (end >= 0 && Arrays.equals(header, 0, 36, data, end, end + 36) && data[end + 63] == 0x08) {
					File file = new File(dir, s.getLocalAddress().getHostAddress() + ".jpg");
					try (FileOutputStream out = new FileOutputStream(file)) {
						out.write(data, 0, end);
					}
					System.out.println("收到图片 " + file + "，" + end + " 字节");
					return;
				}
			}
			System.out.println("未收到结束指令：" + s.getLocalAddress().getHostAddress());
		} catch (Exception e) {
			System.out.println("接收出错：" + e);
		}
	}
}
