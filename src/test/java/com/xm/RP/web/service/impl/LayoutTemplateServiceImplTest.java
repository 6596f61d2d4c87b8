package com.xm.RP.web.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xm.RP.web.vo.Detail;
import com.xm.RP.web.vo.Userinfo;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

public class LayoutTemplateServiceImplTest {

	/**
	 * Only the IP and name vary between users; rank and company are fixed.
	 */
	static Userinfo user(String nodeIp, String userName) {
		Userinfo user = new Userinfo();
		user.setNodeIp(nodeIp);
		user.setUserName(userName);
		user.setUserRank("处长");
		user.setCompany("某某单位");
		return user;
	}

	@Test
	public void refreshSendsEachNameplateToItsSign() throws Exception {
		// The stub saves each received image in this directory, named after the local address the
		// connection reached.
		File received = Files.createTempDirectory("sign").toFile();
		// Runs the stub in source-file mode with this JDK's launcher, so the working directory
		// must be the project root; merged stderr means a startup error also arrives as a line.
		Process sign = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DeskSign.java",
				received.getPath()).redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(sign.getInputStream(), "UTF-8"));
			// Blocks until the stub has opened its server socket, so the refresh cannot connect
			// too early.
			out.readLine(); // 替身开始监听
			assertEquals("刷新成功总数：2", LayoutTemplateServiceImpl
					.createLayoutImage(Arrays.asList(user("127.0.0.1", "张三"), user("127.0.0.2", "李四"))));
			// The stub prints only after closing each file, so after two lines both images are
			// complete.
			out.readLine(); // 每张图片一行
			out.readLine();
			String saved = "LayoutSave/LayoutTemp/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			for (String ip : new String[] { "127.0.0.1", "127.0.0.2" }) {
				// Byte-for-byte equality shows that what the sign received is exactly the image
				// the service saved for that IP.
				assertArrayEquals(Files.readAllBytes(Paths.get(saved, ip + ".jpg")),
						Files.readAllBytes(new File(received, ip + ".jpg").toPath()));
			}
		} finally {
			// The stub loops forever, so it must be killed; waitFor makes sure port 8088 is
			// released before any later test.
			sign.destroy();
			sign.waitFor();
		}
	}

	@Test
	public void renderNarrowsNameWiderThanItsElement() throws Exception {
		JSONObject config = JSON.parseObject(getClass().getResourceAsStream("/LayoutConfig.json"), JSONObject.class);
		JSONObject layouttemplate = config.getJSONObject("layouttemplate");
		List<Detail> details = layouttemplate.getJSONArray("detail").toJavaList(Detail.class);
		int width = config.getIntValue("LayoutTemplateFrontWidth");
		int height = config.getIntValue("LayoutTemplateFrontHeight");
		// The long name is meant to be wider than its element, forcing the render to narrow the
		// font.
		Map map = LayoutTemplateServiceImpl.createimage(width, height, null,
				user("127.0.0.1", "Maximilian Alexander Montgomery"), details, "target/render", "jpg",
				layouttemplate.getString("BackgroundImg"));
		assertEquals("ok", map.get("err"));
		// textSize is static state left behind by the render call.
		assertTrue(LayoutTemplateServiceImpl.textSize > 0); // narrowFont 已调整字号
		BufferedImage image = ImageIO.read(new File((String) map.get("imgpath")));
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
		// 缩小后放得下就用一行，按缩小后的字号量宽，不沿用上次的行数
		Graphics2D g2 = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		// fits is the width of "Maximilian" at 90 points, so at a width of exactly fits, 90 is the
		// size where the word fits on one line.
		int fits = g2.getFontMetrics(new Font("宋体", Font.PLAIN, 90)).stringWidth("Maximilian");
		// This call, at half that width, leaves the static state of a narrower case, which the
		// second call must not carry over.
		LayoutTemplateServiceImpl.narrowFont(g2, "Maximilian", null, "宋体", fits / 2, 1000, 120);
		g2.setFont(new Font("宋体", Font.PLAIN, 120));
		LayoutTemplateServiceImpl.narrowFont(g2, "Maximilian", null, "宋体", fits, 80, 120);
		assertEquals(90, LayoutTemplateServiceImpl.textSize);
		assertEquals(1, LayoutTemplateServiceImpl.textNum);
	}

	@Test
	public void sendGetsNoAnswerFromSilentSign() throws Exception {
		try (ServerSocket sign = new ServerSocket(0)) {
			// The server never accepts, but the backlog completes the connection, so sendFile
			// connects and simply never gets a reply.
			Socket client = new Socket("127.0.0.1", sign.getLocalPort());
			assertEquals("桌牌无返回",
					LayoutTemplateServiceImpl.sendFile(client, "src/main/resources/BackgroundImg/background.jpg"));
		}
	}

	@Test
	public void checkedMistakes() throws Exception {
		assertEquals("无参数", LayoutTemplateServiceImpl.createLayoutImage(new ArrayList<Userinfo>()));
		// A user with an empty IP is not refreshed and adds nothing to the count.
		assertEquals("刷新成功总数：0", LayoutTemplateServiceImpl.createLayoutImage(Arrays.asList(user("", "张三"))));
		assertTrue(LayoutTemplateServiceImpl.createLayoutImage(Arrays.asList(user("127.0.0.1", "张三")))
				.contains("连接桌牌错误"));
		// The background file does not exist, so rendering stops with an error before the null
		// detail list is used.
		Map map = LayoutTemplateServiceImpl.createimage(800, 480, null, user("127.0.0.1", "张三"), null, "target/render",
				"jpg", "missing.jpg");
		assertTrue(map.get("err").toString().startsWith("获取背景图出错"));
		// 图片写不进去时报错，不算刷新成功
		File taken = new File("LayoutSave/LayoutTemp/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
				"127.0.0.2.jpg/占用");
		// Removes a leftover 127.0.0.2.jpg, for example from the refresh test, so that a directory
		// can take its place.
		taken.getParentFile().delete();
		// The child makes that directory non-empty, so the service cannot remove it or write its
		// image there.
		taken.mkdirs();
		try {
			assertTrue(LayoutTemplateServiceImpl.createLayoutImage(Arrays.asList(user("127.0.0.2", "李四")))
					.contains("文字写入图片出错"));
		} finally {
			// The child must go first, because a directory can only be deleted when it is empty.
			taken.delete();
			taken.getParentFile().delete();
		}
	}
}
