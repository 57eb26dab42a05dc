/**
 * 战斗中排队执行的一个动作 (<r>act)
 */
public final class ScriptCommand {
	/** 动作代码 (<r>act 后的字符) */
	char code;
	/** 开始的帧 */
	int time;
	int creatureId;
	int targetId;
	/** 伤害 "值[|variant]" */
	String damage;
	/** 对白 "文字[|variant]" */
	String speech;
	/** 横幅文字 / 事件行 / 状态文字 */
	String text;
	/** 'x' 的朝向: u/d/l/r 或数字 */
	String facingCode;
	/** 以 '$' 分段的图档脚本 */
	String script;
	int duration;
	int cellSize;
	/** gridToScreen 的列 */
	int column;
	/** gridToScreen 的行 */
	int row;

	/**
	 * The token must be a plain decimal number, or NumberFormatException is thrown.
	 */
	static int parseColumn(String token) {
		return Integer.parseInt(token);
	}

	static int parseRow(String token) {
		return Integer.parseInt(token);
	}
}
