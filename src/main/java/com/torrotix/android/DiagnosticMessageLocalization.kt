/*
 * Turns simulator diagnostics and bare message strings into display text in the app's current
 * language, English or Chinese. The `Diagnostic` overload builds a level prefix and an optional
 * line label, then hands the message to the `String` overload. The `String` overload first unwraps
 * the address-expression form and recurses on its detail. Otherwise it searches the `(Chinese,
 * English)` template table in whichever direction the language needs. If nothing matches, it
 * splits a `"Chinese / English"` pair or returns the text unchanged. Template matching turns each
 * `{n}` slot into a regex capture and copies the captured values into the other side's `{n}`
 * slots.
 */
package com.torrotix.android

import com.torrotix.android.simulation.Diagnostic
import com.torrotix.android.simulation.DiagnosticLevel

/**
 * Holds only immutable values: two precompiled regexes and a read-only list. Every call works from
 * its arguments alone, so no call order or setup is needed before using either `display` overload.
 */
object DiagnosticMessageLocalization {
    /**
     * Finds one placeholder slot such as `{0}` or `{12}`. Group 1 is the bare number, and that
     * number is what links a slot in the source template to the slot of the same number in the
     * target.
     */
    private val placeholder = Regex("\\{(\\d+)\\}")
    /**
     * Matches a whole message of the form `<identifier> <prefix><detail>`. The prefix is either
     * the Chinese or the English wording, and the identifier must start with a letter. Group 1
     * keeps the identifier verbatim; group 2 is the non-empty detail, which is translated
     * separately. For example, `Z 地址表达式无效：除数不能为 0` yields `Z` and `除数不能为 0`.
     */
    private val addressExpressionError = Regex(
        "^([A-Za-z][A-Za-z0-9_]*) (?:地址表达式无效：|address expression is invalid: )(.+)$"
    )

    /**
     * Each entry pairs a Chinese template (`first`) with its English equivalent (`second`), and
     * one table serves both directions. Lookup scans in list order and stops at the first template
     * that matches the whole message. Order therefore matters: a broader template placed earlier
     * would take messages meant for a later, more specific one. When several entries share the
     * same text on one side, only the earliest is ever used for that side. A `{n}` slot carries
     * the same value on both sides even when the order differs, as in `第 {1} 行的 {0}…` versus `{0}
     * on line {1}…`. Entries with no slot translate only on exact equality.
     */
    private val pairs = listOf(
        "消息使用了弯引号，请改为英文直双引号；当前按兼容方式解析。" to
            "Typographic message quotes: use ASCII double quotes. Compatibility parsing is applied.",
        "除数不能为 0" to "Divisor must not be 0",
        "缺少闭合符号 {0}" to "Missing closing delimiter {0}",
        "无法解析" to "Cannot parse",
        "SIEMENS 不支持小括号备注" to "SIEMENS does not support parenthesis comments.",
        "当前仿真不支持 {0}，已保留警告。" to "Unsupported {0} is retained as a warning.",
        "无法解析表达式" to "Cannot parse expression",
        "表达式缺少结束符 {0}" to "Expression is missing closing delimiter {0}",
        "{0} 缺少结束符 {1}" to "{0} is missing closing delimiter {1}",
        "SIEMENS 不支持 ATANT，请使用 ATAN" to "SIEMENS does not support ATANT; use ATAN.",
        "TorroTix 已从 FANUC 方言删除 ATAN2/ATANT；请使用 FANUC ATAN/ATN 官方语法" to
            "CNC Path no longer supports ATAN2/ATANT in FANUC; use the official FANUC ATAN/ATN syntax.",
        "TorroTix 已从 FANUC 方言删除 POT；平方请使用变量相乘，幂运算请使用 POW[底数,指数]" to
            "CNC Path no longer supports POT in FANUC; multiply a variable by itself for squaring, or use POW[base,exponent] for powers.",
        "FANUC ABS 必须使用方括号，例如 ABS[-10]" to
            "FANUC ABS requires square brackets, for example ABS[-10].",
        "SIEMENS ABS 必须使用圆括号，例如 ABS(-10)" to
            "SIEMENS ABS requires parentheses, for example ABS(-10).",
        "SQRT 参数不能小于 0" to "The SQRT argument must not be negative.",
        "未知函数 {0}" to "Unknown function {0}",
        "{0}需要{1}个参数" to "{0} requires {1} arguments",
        "找不到子程序 {0}" to "Subprogram {0} was not found",
        "找不到程序段 N{0}" to "Sequence N{0} was not found.",
        "程序段 N{0} 重复，无法确定调用入口" to
            "Sequence N{0} is duplicated; the call entry is ambiguous.",
        "M98 Q 程序段号必须是正整数" to "M98 Q sequence number must be a positive integer.",
        "M98 P 程序号必须是正整数" to "M98 P program number must be a positive integer.",
        "M98 L 重复次数必须是整数" to "M98 L repeat count must be an integer.",
        "子程序重复次数必须是 1…9999 范围内的整数" to
            "Subprogram repeat count must be an integer from 1 to 9999.",
        "SIEMENS 子程序重复次数 P 必须是 1…9999 的整数" to
            "SIEMENS subprogram repeat count P must be an integer from 1 to 9999.",
        "SIEMENS 程序段重复格式无效；请使用 REPEATB 标签 P=<次数> 或 REPEAT 起始标签 [结束标签] P=<次数>" to
            "Invalid SIEMENS block repetition syntax; use REPEATB label P=<count> or REPEAT start_label [end_label] P=<count>.",
        "SIEMENS 程序段重复次数 P 必须是正整数" to
            "SIEMENS block repeat count P must be a positive integer.",
        "SIEMENS 程序段重复找不到起始标签 {0}" to
            "SIEMENS block repetition start label {0} was not found",
        "SIEMENS 程序段重复找不到结束标签 {0}" to
            "SIEMENS block repetition end label {0} was not found",
        "SIEMENS 程序段重复的起止标签顺序无效" to
            "Invalid start/end label order for SIEMENS block repetition.",
        "SIEMENS 子程序 {0} 参数数量不匹配：PROC 定义 {1} 个，调用传入 {2} 个" to
            "SIEMENS subprogram {0} argument count mismatch: PROC declares {1}, but the call supplies {2}.",
        "SIEMENS 子程序 {0} 的 PROC 形参声明无法解析；当前支持 INT/REAL 数值形参" to
            "Cannot parse the PROC parameter declaration in SIEMENS subprogram {0}; only INT/REAL numeric parameters are currently supported.",
        "SIEMENS 子程序 INT 形参 {0} 必须传入整数" to
            "SIEMENS subprogram INT parameter {0} requires an integer argument.",
        "SIEMENS INT 变量 {0} 只能赋整数值" to
            "SIEMENS INT variable {0} can only be assigned an integer.",
        "FANUC 不支持 GOTOF/GOTOB；请使用 GOTO10 或 GOTO 10" to
            "FANUC does not support GOTOF/GOTOB; use GOTO10 or GOTO 10.",
        "FANUC IF 格式无效；请使用完整的 IF[条件]GOTO目标 或 IF[条件]THEN#变量=表达式" to
            "Invalid FANUC IF syntax; use a complete IF[condition]GOTO target or IF[condition]THEN#variable=expression block.",
        "FANUC #3000 报警号必须位于 0…4095" to
            "The FANUC #3000 alarm value must be from 0 to 4095.",
        "SIEMENS 跳转格式无效；标签定义写 ABC:，GOTO/GOTOF/GOTOB 的目标引用必须写 ABC（不带冒号）" to
            "Invalid SIEMENS jump syntax; define a label as ABC: and reference it as ABC (without a colon) in GOTO/GOTOF/GOTOB.",
        "{0} 目标 {1} 不存在" to "{0} target {1} does not exist",
        "{0} 目标必须位于当前行上方" to "The {0} target must be above the current line.",
        "{0} 目标必须位于当前行下方" to "The {0} target must be below the current line.",
        "FANUC WHILE 格式无效；条件方括号必须成对，且结尾必须为 DO1、DO2 或 DO3" to
            "Invalid FANUC WHILE syntax; condition brackets must be paired and the block must end with DO1, DO2 or DO3.",
        "FANUC WHILE 循环编号只支持 DO1、DO2、DO3" to "FANUC WHILE loop IDs are limited to DO1, DO2 and DO3.",
        "FANUC WHILE 循环结束编号只支持 END1、END2、END3" to "FANUC WHILE loop end IDs are limited to END1, END2 and END3.",
        "FANUC WHILE 循环最多支持 3 层嵌套" to "FANUC WHILE loops support at most 3 nesting levels.",
        "程序执行超过仿真保护上限（{0} 个程序段），可能存在无限循环或展开量过大。若循环步距过小，可在仿真时临时增大步距后重试；实际加工前必须恢复原步距并重新核对程序。" to
            "Program execution exceeded the simulation limit ({0} blocks); there may be an infinite loop or excessive expansion. If the loop step is too small, temporarily increase it for simulation and retry. Restore the original step and recheck the program before machining.",
        "生成刀路点超过仿真保护上限（{0} 个点），请减少循环次数、程序规模或提高仿真步长" to
            "Toolpath generation exceeded the simulation limit ({0} points); reduce repetitions or program size, or increase the simulation step size.",
        "循环缺少结束行" to "Loop is missing its end block",
        "循环结束行没有匹配的开始行" to "Loop end block has no matching start block",
        "循环配对错误" to "Mismatched loop delimiters",
        "FOR 格式无效；请使用 FOR 变量=起始表达式 TO 结束表达式" to
            "Invalid FOR syntax; use FOR variable=start_expression TO end_expression.",
        "FOR 缺少 ENDFOR" to "FOR is missing ENDFOR",
        "FOR STEP 不能为 0" to "FOR STEP must not be zero",
        "ENDFOR 没有匹配的 FOR" to "ENDFOR has no matching FOR",
        "REPEAT 缺少 UNTIL" to "REPEAT is missing UNTIL",
        "UNTIL 缺少结束条件" to "UNTIL is missing its termination condition",
        "UNTIL 没有匹配的 REPEAT" to "UNTIL has no matching REPEAT",
        "LOOP 格式无效；LOOP 必须独立成行" to "Invalid LOOP syntax; LOOP must occupy a separate block.",
        "ENDLOOP 格式无效；ENDLOOP 必须独立成行" to
            "Invalid ENDLOOP syntax; ENDLOOP must occupy a separate block.",
        "LOOP 缺少 ENDLOOP" to "LOOP is missing ENDLOOP",
        "ENDLOOP 没有匹配的 LOOP" to "ENDLOOP has no matching LOOP",
        "未定义的变量: {0}" to "Undefined variable: {0}",
        "未定义的变量 '{0}'" to "Undefined variable '{0}'",
        "除零错误" to "Division by zero",
        "除数不能为零" to "Divisor must not be zero",
        "无效的操作 '{0}'" to "Invalid operation '{0}'",
        "堆栈溢出" to "Stack overflow",
        "类型不匹配，期望 {0}，实际 {1}" to "Type mismatch: expected {0}, got {1}",
        "不支持的代码 '{0}'" to "Unsupported code '{0}'",
        "缺少参数 '{0}'" to "Missing parameter '{0}'",
        "宏程序错误" to "Macro program error",
        "自定义指令映射冲突：{0}" to "Custom instruction mapping conflict: {0}",
        "自定义指令映射形成循环：{0}" to "Custom instruction mapping contains a cycle: {0}",
        "自定义指令映射目标在当前系统不受支持：{0}" to
            "Custom instruction mapping target is unsupported in the current system: {0}",
        "自定义指令映射已停用：{0}" to "Custom instruction mapping is disabled: {0}",
        "第{0}行自定义指令映射冲突：{1}" to
            "Line {0}: custom instruction mapping conflict: {1}",
        "第{0}行自定义指令映射形成循环：{1}" to
            "Line {0}: custom instruction mapping contains a cycle: {1}",
        "第{0}行自定义指令映射目标不受支持：{1}" to
            "Line {0}: custom instruction mapping target is unsupported: {1}",
        "当前仿真未应用该坐标系赋值：括号不完整；程序行已略过。" to
            "This coordinate-system assignment was not applied: parentheses are incomplete; the program block was skipped.",
        "当前仿真不支持 {0}，已略过调用及全部参数：{1}；同时取消此前模态循环；后续受支持程序继续计算。" to
            "Simulation does not currently support {0}. The call and all parameters were skipped: {1}. The previous modal cycle was also cancelled; subsequent supported blocks continue to be calculated.",
        "当前仿真不支持 {0}，已略过调用及全部参数：{1}；后续受支持程序继续计算。" to
            "Simulation does not currently support {0}. The call and all parameters were skipped: {1}; subsequent supported blocks continue to be calculated.",
        "当前 FANUC 车削体系 A 不支持 G95，已略过该代码；独立 G95 程序段的地址参数一并略过，不启用每转进给。后续受支持程序继续计算。原程序段：{0}" to
            "The current FANUC turning System A does not support G95. This code was skipped; address parameters in a standalone G95 block were also skipped and feed per revolution was not enabled. Subsequent supported blocks continue to be calculated. Original block: {0}",
        "当前仿真不支持 FANUC 函数 {0}，已略过本行赋值 {1}；后续程序继续计算。" to
            "Simulation does not currently support FANUC function {0}. The assignment {1} on this line was skipped; subsequent blocks continue to be calculated.",
        "当前仿真找不到 FANUC 子程序 {0}，已略过本次调用；后续程序继续计算。" to
            "FANUC subprogram {0} was not found. This call was skipped; subsequent blocks continue to be calculated.",
        "当前仿真不支持 {0} 轴，已略过该轴指令" to
            "Simulation does not currently support axis {0}; its axis command was skipped.",
        "当前仿真不支持 {0} 轴，已略过相关轴指令" to
            "Simulation does not currently support axes {0}; their axis commands were skipped.",
        "SIEMENS 系统变量 {0} 不适用于当前 FANUC 系统" to
            "SIEMENS system variable {0} is not applicable to the current FANUC system.",
        "当前仿真不支持 G代码 {0}，已略过该代码；该行其他受支持内容继续处理。" to
            "Simulation does not currently support G-code {0}. This code was skipped; other supported content on this line is still processed.",
        "当前仿真不支持 M代码 {0}，已略过该代码；该行其他受支持内容继续处理。" to
            "Simulation does not currently support M-code {0}. This code was skipped; other supported content on this line is still processed.",
        "当前仿真不支持指令 {0}，已略过该指令；该行其他受支持内容继续处理。" to
            "Simulation does not currently support instruction {0}. This instruction was skipped; other supported content on this line is still processed.",
        "进给速度超过当前系统参考上限：{0}" to
            "Feed rate exceeds the current system reference limit: {0}",
        "主轴转速超过当前系统参考上限：{0}" to
            "Spindle speed exceeds the current system reference limit: {0}",
        "进给速度超过通用参考值 {0} mm/min，请按实际机床参数核对" to
            "Feed rate exceeds the general reference value of {0} mm/min; verify against the actual machine parameters.",
        "主轴转速超过通用参考值 {0} rpm，请按实际机床参数核对" to
            "Spindle speed exceeds the general reference value of {0} rpm; verify against the actual machine parameters.",
        "当前仿真找不到子程序 {0}，已略过本次调用；后续程序继续计算。" to
            "Subprogram {0} was not found. This call was skipped; subsequent blocks continue to be calculated.",
        "当前仿真不支持机床函数 {0}，已略过本行赋值 {1}；后续程序继续计算。" to
            "Simulation does not currently support machine function {0}. The assignment {1} on this line was skipped; subsequent blocks continue to be calculated.",
        "当前仿真不支持或无法识别 {0}，已略过该指令或子程序；后续程序继续计算。" to
            "Simulation does not currently support or recognize {0}. This instruction or subprogram was skipped; subsequent blocks continue to be calculated.",
        "CYCLE84 当前仿真仅简化解析 RTP/RFP/SDIS/DP/DPR；已略过尾部机床专用参数 {0}；后续程序继续计算。" to
            "CYCLE84 currently uses simplified simulation of RTP/RFP/SDIS/DP/DPR only. Trailing machine-specific parameters {0} were skipped; subsequent blocks continue to be calculated.",
        "当前仿真不支持 {0} 指令及该行 {1} 坐标，已略过；该行其他受支持信息继续处理。" to
            "Simulation does not currently support commands {0} or the {1} coordinates on this line. They were skipped; other supported information on this line is still processed.",
        "当前仿真不支持 {0} 指令，已略过；该行其他受支持信息继续处理。" to
            "Simulation does not currently support commands {0}. They were skipped; other supported information on this line is still processed.",
        "TRAORI 当前仅按理想刀尖路径解析：XYZ 保持为编程刀尖坐标，ABC 仅记录姿态；已略过真实机床轴反解、旋转中心补偿、奇异点与限位。" to
            "TRAORI currently models only an ideal tool-tip path: XYZ remain programmed tool-tip coordinates and ABC record orientation only. Real-machine inverse kinematics, pivot compensation, singularities and axis limits are omitted.",
        "CYCLE800 当前按理想静态倾斜平面解析；已略过机床相关参数 _FR={0}, _TC={1}, _DIR={2}，不计算摆头／转台运动学或旋转中心补偿。" to
            "CYCLE800 currently models an ideal static tilted plane. Machine-specific parameters _FR={0}, _TC={1}, _DIR={2} were skipped; head/table kinematics and pivot compensation are not calculated.",
        "当前仿真不支持该 CYCLE800 格式，已略过 {0}；仅解析空参数复位及 14 参数逐轴模式 57，后续程序继续计算。" to
            "Simulation does not currently support this CYCLE800 form. {0} was skipped; only an empty-argument reset and the 14-parameter axis-by-axis mode 57 are parsed. Subsequent blocks continue to be calculated.",
        "SIEMENS 不支持小括号备注；备注请使用分号" to
            "SIEMENS does not support parenthesis comments; use a semicolon for comments.",
        "FANUC 不支持分号备注；备注请使用程序行结尾小括号" to
            "FANUC does not support semicolon comments; use parentheses at the end of the program line.",
        "FANUC 小括号备注未成对" to "FANUC comment parentheses are not paired.",
        "FANUC 小括号备注只能放在程序行结尾，例如 G01X100Y100 (备注)" to
            "FANUC parenthesis comments must be at the end of the program line, for example G01X100Y100 (comment).",
        "注释分号" to "comment semicolon",
        "左括号" to "opening parenthesis",
        "右括号" to "closing parenthesis",
        "左方括号" to "opening square bracket",
        "右方括号" to "closing square bracket",
        "逗号" to "comma",
        "当前仿真不支持 FANUC 中的 SIEMENS TURN 螺旋圈数，已略过 TURN；该行其他受支持内容继续处理。" to
            "Simulation does not support SIEMENS TURN helix revolutions in FANUC. TURN was skipped; other supported content on this line is still processed.",
        "TURN 仅支持 SIEMENS 铣床 G02/G03 螺旋插补；车床螺纹请使用 G33" to
            "TURN is supported only for SIEMENS milling G02/G03 helical interpolation; use G33 for turning threads.",
        "SIEMENS TURN 必须与 G02 或 G03 写在同一程序段" to
            "SIEMENS TURN must be in the same block as G02 or G03.",
        "SIEMENS TURN 必须写成 TURN=整数" to "SIEMENS TURN must use the form TURN=integer.",
        "SIEMENS TURN 必须是 0...9999 范围内的整数" to
            "SIEMENS TURN must be an integer from 0 to 9999.",
        "当前仿真不支持 FANUC 中的 SIEMENS 拐角指令 CHR=/CHF=/RND=/RNDM=，已略过该拐角指令；该行其他受支持运动继续处理。" to
            "Simulation does not support SIEMENS corner commands CHR=/CHF=/RND=/RNDM= in FANUC. The corner command was skipped; other supported motion on this line is still processed.",
        "FANUC 拐角倒角/倒圆的 C/R 前必须带逗号，例如 G01 X40 Z0 ,C2 或 ,R3" to
            "FANUC corner chamfer/rounding C/R requires a preceding comma, for example G01 X40 Z0 ,C2 or ,R3.",
        "FANUC G00 快速移动不支持拐角倒角/倒圆" to "FANUC G00 rapid traverse does not support corner chamfering/rounding.",
        "FANUC 拐角倒角/倒圆数值必须大于 0" to "FANUC corner chamfer/rounding values must be greater than zero.",
        "当前仿真不支持 FANUC 函数 POT，已略过程序段 {0}；后续程序继续计算。" to
            "Simulation does not currently support FANUC function POT. Block {0} was skipped; subsequent blocks continue to be calculated.",
        "当前仿真不支持 FANUC 函数 ATAN2/ATANT，已略过程序段 {0}；后续程序继续计算。" to
            "Simulation does not currently support FANUC functions ATAN2/ATANT. Block {0} was skipped; subsequent blocks continue to be calculated.",
        "当前仿真不支持 FANUC G10 数据写入，已略过该程序段；不会写入坐标、刀补或系统参数表，后续程序继续计算。" to
            "Simulation does not currently support FANUC G10 data writes. This block was skipped; coordinate, tool-offset and system-parameter tables are not written. Subsequent blocks continue to be calculated.",
        "FANUC GOTO 目标只写数字，不带 N，例如 GOTO10 或 GOTO 10" to
            "FANUC GOTO targets must use numbers without N, for example GOTO10 or GOTO 10.",
        "当前仿真不支持 FANUC 中的 SIEMENS IC(...) 单段增量尺寸，已略过程序段 {0}；后续程序继续计算。" to
            "Simulation does not support SIEMENS IC(...) blockwise incremental dimensions in FANUC. Block {0} was skipped; subsequent blocks continue to be calculated.",
        "当前仿真不支持 FANUC 中的 SIEMENS 极坐标 RP=/AP=，已略过程序段 {0}；后续程序继续计算。" to
            "Simulation does not support SIEMENS polar coordinates RP=/AP= in FANUC. Block {0} was skipped; subsequent blocks continue to be calculated.",
        "当前为 FANUC 系统，变量赋值建议使用 # 变量格式" to
            "In FANUC, use # variables for assignments.",
        "当前为 FANUC 系统，地址字不支持等号，请使用 X... Y... Z... S... F... 格式" to
            "FANUC address words do not support equals signs; use X... Y... Z... S... F... format.",
        "当前仿真不支持 FANUC 中的 SIEMENS 跳转 GOTOF/GOTOB，已略过程序段 {0}；后续程序继续计算。" to
            "Simulation does not support SIEMENS GOTOF/GOTOB jumps in FANUC. Block {0} was skipped; subsequent blocks continue to be calculated.",
        "当前仿真不支持 FANUC 中的 SIEMENS 指令格式，已略过不支持内容：{0}；后续程序继续计算。" to
            "Simulation does not support this SIEMENS instruction format in FANUC. Unsupported content was skipped: {0}; subsequent blocks continue to be calculated.",
        "FANUC 刀补号建议使用 H，SIEMENS 使用 D" to
            "Use H for FANUC tool-offset numbers and D for SIEMENS.",
        "当前为 SIEMENS 系统，不支持 FANUC ,C/,R；请使用 CHR=/CHF=/RND=/RNDM=" to
            "SIEMENS does not support FANUC ,C/,R; use CHR=/CHF=/RND=/RNDM=.",
        "SIEMENS 拐角倒角/倒圆关键字必须使用等号" to
            "SIEMENS corner chamfer/rounding keywords require equals signs.",
        "SIEMENS G00 快速移动不支持拐角倒角/倒圆" to
            "SIEMENS G00 rapid traverse does not support corner chamfering/rounding.",
        "SIEMENS {0} 数值必须大于 0" to "The SIEMENS {0} value must be greater than zero.",
        "SIEMENS RNDM 数值不得小于 0；使用 RNDM=0 取消模态倒圆" to
            "SIEMENS RNDM must not be negative; use RNDM=0 to cancel modal rounding.",
        "TorroTix 已删除 SIEMENS DIAM90 支持；请显式使用 DIAMON 或 DIAMOF" to
            "CNC Path no longer supports SIEMENS DIAM90; explicitly use DIAMON or DIAMOF.",
        "TorroTix 已删除该 SIEMENS 复杂循环支持" to
            "CNC Path no longer supports this SIEMENS complex cycle.",
        "TorroTix 已删除该 SIEMENS 坐标变换指令支持" to
            "CNC Path no longer supports this SIEMENS coordinate transformation command.",
        "TorroTix 已删除独立 SIEMENS GUD 指令支持" to
            "CNC Path no longer supports standalone SIEMENS GUD commands.",
        "TorroTix 已删除 SIEMENS G961/G962/G971/G972 支持；请使用基础 G96/G97" to
            "CNC Path no longer supports SIEMENS G961/G962/G971/G972; use basic G96/G97.",
        "TorroTix 已删除 SIEMENS G110/G111/G112 支持；请勿依赖其极点状态进行辅助路径计算" to
            "CNC Path no longer supports SIEMENS G110/G111/G112; do not rely on their pole state for auxiliary toolpath calculation.",
        "SIEMENS 跳转指令与目标之间必须有空格，例如 GOTOB N10 或 GOTO AAA" to
            "SIEMENS jump commands require a space before the target, for example GOTOB N10 or GOTO AAA.",
        "SIEMENS 跳转到段号必须写 N，例如 GOTO N10；字母标签可写 GOTO AAA" to
            "SIEMENS jumps to block numbers require N, for example GOTO N10; letter labels may use GOTO AAA.",
        "SIEMENS IC 句法应写成 <轴>=IC(<值>)，例如 X=IC(50)" to
            "SIEMENS IC syntax must be <axis>=IC(<value>), for example X=IC(50).",
        "SIEMENS 极坐标必须写成 RP=... AP=..." to
            "SIEMENS polar coordinates must use RP=... AP=....",
        "SIEMENS G17 平面同一程序段禁止同时使用 X/Y 直角坐标与 RP/AP 极坐标；Z 轴进退刀可以同段使用" to
            "In SIEMENS G17, a block must not mix X/Y Cartesian coordinates with RP/AP polar coordinates; Z approach/retraction may be included in the same block.",
        "当前为 SIEMENS 系统，极坐标使用 RP/AP，不使用 FANUC G16/G15；TorroTix 不支持 G110/G111/G112 极点状态" to
            "SIEMENS polar coordinates use RP/AP, not FANUC G16/G15; CNC Path does not support G110/G111/G112 pole state.",
        "当前为 SIEMENS 系统，变量建议使用 R 参数或已定义变量名" to
            "In SIEMENS, use R parameters or declared variable names.",
        "当前为 SIEMENS 系统，表达式建议使用圆括号或直接算术表达式" to
            "In SIEMENS, use parentheses or direct arithmetic expressions.",
        "当前为 SIEMENS 系统，循环和子程序请使用 SIEMENS CYCLE/MCALL、CALL、M17、RET 或 ENDPROC，不使用 FANUC G70-G74、G76、G81-G86、G92、G65-G67、M98 或 M99" to
            "In SIEMENS, use CYCLE/MCALL, CALL, M17, RET or ENDPROC for cycles and subprograms, not FANUC G70-G74, G76, G81-G86, G92, G65-G67, M98 or M99.",
        "SIEMENS 刀补号建议使用 D，FANUC 使用 H" to
            "Use D for SIEMENS tool-offset numbers and H for FANUC.",
        "SIEMENS 圆弧半径必须写成 CR=..." to "SIEMENS arc radii must use CR=... syntax.",
        "当前为车床系统，检测到铣削循环指令" to "A milling cycle was detected in a turning system.",
        "当前为铣削系统，检测到车削循环指令" to "A turning cycle was detected in a milling system.",
        "FANUC END{0} 缺少对应的 WHILE ... DO{1}" to
            "FANUC END{0} has no matching WHILE ... DO{1}.",
        "FANUC END{0} 与最近的 DO{1} 不匹配，DO/END 范围不能交叉重叠" to
            "FANUC END{0} does not match the nearest DO{1}; DO/END ranges must not overlap.",
        "FANUC WHILE ... DO{0} 缺少对应的 END{1}" to
            "FANUC WHILE ... DO{0} is missing its matching END{1}.",
        "FANUC GOTO 目标 N{0} 不存在，已略过本次跳转；从下一程序行继续计算。" to
            "FANUC GOTO target N{0} does not exist. This jump was skipped; calculation continues from the next program line.",
        "SIEMENS {0} 目标 {1} 不存在，已略过本次跳转；从下一程序行继续计算。" to
            "SIEMENS {0} target {1} does not exist. This jump was skipped; calculation continues from the next program line.",
        "SIEMENS GOTOB 只能跳到当前行上方的目标，{0} 不在上方" to
            "SIEMENS GOTOB can only jump above the current line; {0} is not above it.",
        "SIEMENS GOTOF 只能跳到当前行下方的目标，{0} 不在下方" to
            "SIEMENS GOTOF can only jump below the current line; {0} is not below it.",
        "SIEMENS IF 缺少匹配的 ENDIF" to "SIEMENS IF is missing a matching ENDIF.",
        "SIEMENS ELSE 缺少匹配的 ENDIF" to "SIEMENS ELSE is missing a matching ENDIF.",
        "SIEMENS ELSE 缺少匹配的 IF" to "SIEMENS ELSE has no matching IF.",
        "SIEMENS 同一 IF 中不能出现多个 ELSE" to
            "SIEMENS does not allow multiple ELSE blocks within one IF.",
        "SIEMENS ENDIF 缺少匹配的 IF" to "SIEMENS ENDIF has no matching IF.",
        "SIEMENS 坐标系表读取表达式无法解析" to
            "Cannot parse the SIEMENS coordinate-table read expression.",
        "SIEMENS 坐标系表条件表达式无法解析" to
            "Cannot parse the SIEMENS coordinate-table conditional expression.",
        "FANUC 车削体系 A 不支持 G95 每转进给；体系 A 使用 G99，G95 仅保留用于 FANUC 铣削" to
            "FANUC turning System A does not support G95 feed per revolution; System A uses G99. G95 is retained only for FANUC milling.",
        "SIEMENS TURN 必须解析为 0...9999 范围内的整数" to
            "SIEMENS TURN must evaluate to an integer from 0 to 9999.",
        "刀路最大跨度 {0} mm，超出建议仿真显示范围 10000 mm；图形仍将完整显示，并按最高自适应视觉速度播放。" to
            "The maximum toolpath span of {0} mm exceeds the recommended simulation display range of 10000 mm. The complete shape will still be displayed and played at the maximum adaptive visual speed.",

        "拐角倒角/倒圆后缺少下一条 G01/G02/G03 轮廓运动" to
            "Corner chamfering/rounding is missing the next G01/G02/G03 contour move.",
        "拐角倒角/倒圆数值必须大于 0" to
            "Corner chamfer/rounding values must be greater than zero.",
        "拐角倒角/倒圆只支持连续的 G01/G02/G03 轮廓运动，不支持 G00 或暂停段" to
            "Corner chamfering/rounding supports only consecutive G01/G02/G03 contour moves, not G00 or dwell blocks.",
        "拐角相邻轮廓长度为 0，无法生成倒角/倒圆" to
            "An adjacent contour has zero length; a chamfer/rounding cannot be generated.",
        "相邻轮廓长度不足，无法生成 CHF 倒角" to
            "Adjacent contours are too short to generate a CHF chamfer.",
        "CHF 斜边长度超过相邻轮廓可用长度" to
            "The CHF hypotenuse length exceeds the available adjacent contour length.",
        "倒角尺寸超过相邻轮廓可用长度" to
            "The chamfer size exceeds the available adjacent contour length.",
        "倒圆半径与相邻轮廓不相容或超过可用长度" to
            "The rounding radius is incompatible with adjacent contours or exceeds their available length.",
        "拐角两侧圆弧不在同一加工平面" to
            "The arcs on either side of the corner are not in the same machining plane.",
        "圆弧缺少可计算圆心，无法生成拐角过渡" to
            "The arc has no calculable center; a corner transition cannot be generated.",
        "拐角倒角/倒圆不支持 G00 或暂停段" to
            "Corner chamfering/rounding does not support G00 or dwell blocks.",
        "拐角倒角/倒圆暂不支持跨加工平面的三维或螺旋过渡" to
            "Corner chamfering/rounding does not currently support 3D or helical transitions across machining planes.",
        "FANUC 粗加工/切槽/螺纹循环通常不使用 G41/G42。CNC Path 不会将刀尖半径补偿应用到 G71-G76 生成的循环路径；请在循环前设置补偿，并在 P-Q 轮廓范围外取消。" to
            "FANUC roughing/grooving/threading cycles generally do not use G41/G42. CNC Path does not apply tool-nose radius compensation to G71-G76 generated cycle paths; set compensation before the cycle and cancel it outside the P-Q contour range.",
        "FANUC 车削轮廓循环尚未接入新解析流水线" to
            "FANUC turning contour cycles are not yet integrated into the new parser pipeline.",
        "不支持的 FANUC 车削上下文循环" to "Unsupported FANUC contextual turning cycle",
        "不支持的 FANUC 车削复合循环" to "Unsupported FANUC compound turning cycle",
        "不支持的 FANUC 车削轮廓循环" to "Unsupported FANUC turning contour cycle",
        "找不到有效的 P-Q 轮廓段" to "No valid P-Q contour range was found.",
        "{0} 当前程序段不支持地址 {1}" to "{0} does not support address {1} in the current block.",
        "G70-G73 轮廓循环必须同时指定 P 和 Q" to "G70-G73 contour cycles require both P and Q.",
        "P 和 Q 必须是正整数顺序号" to "P and Q must be positive integer sequence numbers.",
        "P 顺序号不得位于 Q 顺序号之后" to
            "The P sequence block must not occur after the Q sequence block.",
        "找不到 P 或 Q 指定的轮廓顺序号" to
            "A contour sequence number specified by P or Q was not found.",
        "P 或 Q 指定的轮廓顺序号在程序中不唯一" to
            "A contour sequence number specified by P or Q is not unique in the program.",
        "P 指定的轮廓首段必须包含 G00 或 G01" to
            "The first contour block specified by P must contain G00 or G01.",
        "P-Q 轮廓段包含当前不允许的循环、暂停、调用或控制流指令" to
            "The P-Q contour range contains a cycle, dwell, call or control-flow instruction that is not currently allowed.",
        "P-Q 轮廓段内的跳转目标必须仍在 P-Q 范围内" to
            "Jump targets within the P-Q contour range must remain inside that range.",
        "P-Q 圆弧轮廓的起点与终点半径不一致" to
            "Start and end radii of a P-Q contour arc do not match.",
        "P-Q 轮廓段没有可执行运动" to "The P-Q contour range contains no executable motion.",
        "P-Q 轮廓段没有有效轮廓" to "The P-Q range contains no valid contour.",
        "找不到有效的 Type I 轮廓段" to "No valid Type I contour range was found.",
        "检测到 G71 类型Ⅱ轮廓；当前仅支持类型Ⅰ，未生成近似刀路" to
            "A G71 Type II contour was detected. Only Type I is currently supported; no approximate toolpath was generated.",
        "检测到 G72 类型Ⅱ轮廓；当前仅支持类型Ⅰ，未生成近似刀路" to
            "A G72 Type II contour was detected. Only Type I is currently supported; no approximate toolpath was generated.",
        "G71 类型Ⅰ轮廓的 X 轴和 Z 轴都必须单调变化" to
            "Both X and Z must change monotonically in a G71 Type I contour.",
        "第一行 U 切深不能为 0" to "The first-block U cutting depth must not be zero.",
        "第一行 W 切深不能为 0" to "The first-block W cutting depth must not be zero.",
        "Z 终点不能与当前 Z 相同" to "The Z endpoint must differ from the current Z position.",
        "X 终点不能与当前 X 相同" to "The X endpoint must differ from the current X position.",
        "F 螺距必须大于 0" to "Thread pitch F must be greater than zero.",
        "P 牙高必须大于 0" to "Thread height P must be greater than zero.",
        "{0} 的 {1} 必须是无符号正整数且不得带小数点" to
            "{1} in {0} must be an unsigned positive integer without a decimal point.",
        "G74 必须指定有效的 Z/W、Q 和 F；端面切断指定 X/U 时还必须指定 P" to
            "G74 requires valid Z/W, Q and F; face grooving with X/U also requires P.",
        "G75 必须指定有效的 X/U、P 和 F；多槽加工指定 Z/W 时还必须指定 Q" to
            "G75 requires valid X/U, P and F; multiple-groove machining with Z/W also requires Q.",
        "G76 第二行必须指定 X/U、Z/W、P、Q 和有效 F" to
            "The second G76 block requires X/U, Z/W, P, Q and a valid F.",
        "G76 第一行 P 必须是六位 mra 组合，m 为 1–99，r 为 0–99" to
            "P in the first G76 block must be a six-digit mra combination, with m from 1 to 99 and r from 0 to 99.",
        "G76 牙型角仅支持 80、60、55、30、29 或 0" to
            "G76 supports only thread angles of 80, 60, 55, 30, 29 or 0.",
        "G76 首次进刀量 d 必须小于螺纹牙高 k" to
            "G76 first-cut depth d must be less than thread height k.",
        "G76 精削余量 d 必须大于等于 0 且小于螺纹牙高 k" to
            "G76 finishing allowance d must be nonnegative and less than thread height k.",
        "G76 锥度方向与径向切入方向相反时，锥度量绝对值不能超过径向终点移动量" to
            "When G76 taper and radial infeed directions are opposite, the absolute taper amount must not exceed the radial endpoint travel.",
        "G92 螺纹循环必须指定大于 0 的 F" to "G92 threading requires F greater than zero.",
        "G92 的 Q 必须是 0–360000 范围内且不带小数点的整数（单位 0.001°）" to
            "G92 Q must be an integer from 0 to 360000 without a decimal point (unit: 0.001°).",
        "X 与 U、Z 与 W 分别只能指定一个，不能在同一循环程序段中并用" to
            "Specify only one of X/U and one of Z/W; each pair cannot be combined in the same cycle block.",
        "{0} 不支持地址 {1}" to "{0} does not support address {1}.",
        "{0} 必须具有大于 0 的有效切削进给 F" to "{0} requires a valid cutting feed F greater than zero.",
        "G92 螺纹切削循环不能应用 G41/G42 刀尖半径补偿；请先用 G40 取消补偿" to
            "G92 threading cannot apply G41/G42 tool-nose radius compensation; cancel compensation with G40 first.",
        "FANUC 固定循环 K 必须是 0–9999 的整数；K0 只保存循环数据而不钻孔" to
            "FANUC canned-cycle K must be an integer from 0 to 9999; K0 stores cycle data without drilling.",
        "固定循环必须指定有效的当前模态 F，不能使用默认进给" to
            "A canned cycle requires a valid current modal F; default feed cannot be used.",
        "SIEMENS 车削循环尚未接入新解析流水线；当前不能静默跳过" to
            "SIEMENS turning cycles are not yet integrated into the new parsing pipeline; they cannot be silently skipped.",
        "G76/G82/G84 的 P 必须大于或等于 0，单位为毫秒" to
            "P in G76/G82/G84 must be nonnegative, in milliseconds.",
        "G73 的 Q 每次进刀量不能为 0；负号会被忽略并取绝对值" to
            "G73 peck depth Q must not be zero; a negative sign is ignored and the absolute value is used.",
        "普通 G73 仅使用 Q 作为分步进刀量，不接受 I/P 专用扩展参数" to
            "Standard G73 uses only Q for peck depth; special I/P extension parameters are not accepted.",
        "G83 的 Q 每次进刀量不能为 0；负号会被忽略并取绝对值" to
            "G83 peck depth Q must not be zero; a negative sign is ignored and the absolute value is used.",
        "普通 G83 仅使用 Q 作为分步进刀量，不接受 I/P 专用扩展参数" to
            "Standard G83 uses only Q for peck depth; special I/P extension parameters are not accepted.",
        "G84 执行前主轴必须已按当前状态模型启动" to
            "The spindle must already be running in the current state model before G84 executes.",
        "铣床 G76 使用 Q 指定位移量，不接受 I/J 位移参数" to
            "Milling G76 uses Q for the shift amount; I/J shift parameters are not accepted.",
        "铣床 G76 的 Q 位移量不能为 0；负号会被忽略并取绝对值" to
            "Milling G76 shift amount Q must not be zero; a negative sign is ignored and the absolute value is used.",
        "普通 G86 仅接受 X/Y/Z/R/F/K 参数" to "Standard G86 accepts only X/Y/Z/R/F/K parameters.",
        "G83 再次下刀余隙使用 CNC Path 固定简化值 2 mm" to
            "G83 re-entry clearance uses CNC Path's fixed simplified value of 2 mm.",
        "{0} 缺少参数 {1}" to "{0} is missing parameter {1}.",
        "不支持的循环代码 G{0}" to "Unsupported cycle code G{0}",
        "SIEMENS 车削循环尚未接入新解析流水线；当前仅按指令库 recognizedOnly 处理" to
            "SIEMENS turning cycles are not yet integrated into the new parser pipeline; they are currently treated as recognizedOnly by the instruction library.",
        "SIEMENS 铣削循环尚未降级为基础运动，不能静默跳过" to
            "SIEMENS milling cycles have not yet been lowered to basic motion and cannot be silently skipped.",
        "HOLES1/HOLES2 需要先通过 MCALL 激活 CYCLE81-CYCLE86" to
            "HOLES1/HOLES2 require a CYCLE81-CYCLE86 cycle to be activated through MCALL first.",
        "缺少深度参数" to "Missing depth parameter",
        "未生成可显示的刀路轨迹。" to "No displayable toolpath was generated.",
        "FANUC 车床" to "FANUC Turning",
        "FANUC 铣削" to "FANUC Milling",
        "SIEMENS 车床" to "SIEMENS Turning",
        "SIEMENS 铣削" to "SIEMENS Milling",
        "无" to "None",
        "{0} 轴替代名必须由字母开头，并只包含字母、数字或下划线（最多 8 位）" to
            "The alias for axis {0} must start with a letter and contain only letters, digits or underscores (up to 8 characters).",
        "{0} 是保留地址，不能作为 {1} 轴替代名" to
            "{0} is a reserved address and cannot be used as an alias for axis {1}.",
        "替代名 {0} 同时用于 {1} 轴和 {2} 轴" to
            "Alias {0} is used for both axis {1} and axis {2}.",
        "当前 CNC 系统未识别指令 {0}" to
            "The current CNC system does not recognize instruction {0}.",
        "当前仿真不支持指令 {0}，已略过该指令；该行其他受支持内容继续处理。" to
            "Simulation does not currently support instruction {0}. This instruction was skipped; other supported content on this line is still processed.",
        "SIEMENS 标签分隔符必须使用半角冒号 ':'。" to
            "SIEMENS label delimiter must be ASCII ':'.",
        "SIEMENS 铣削圆弧中的 TURN 必须是 0 至 9999 的整数。" to
            "SIEMENS TURN requires an integer from 0 through 9999 on a milling arc.",
        "G04 暂停时长必须使用非负的 P 或 X 值。" to
            "G04 requires a non-negative P or X dwell duration.",
        "FANUC 车削循环无法转换为基础运动。" to
            "FANUC turning cycle lowering failed.",
        "SIEMENS 循环无法转换为基础运动。" to
            "SIEMENS cycle lowering failed.",
        "SIEMENS 模态循环无法转换为基础运动。" to
            "SIEMENS modal cycle lowering failed.",
        "G{0} 需要模态 R、Z 和大于 0 的 F 值。" to
            "G{0} requires modal R, Z, and positive F values.",
        "G{0} 需要非零的 Q 分步进刀量。" to
            "G{0} requires a non-zero Q peck value.",
        "G76 需要 Q 孔底偏移量。" to
            "G76 requires a Q bottom offset value.",
        "圆弧运动需要 I/J/K 圆心参数或 R/CR 半径参数。" to
            "Arc motion requires I/J/K or R/CR geometry.",
        "当前加工平面的圆心或终点无效。" to
            "Invalid arc center or endpoint for the active plane.",
        "拐角倒角或倒圆只支持连续的 G01/G02/G03 轮廓运动。" to
            "Corner chamfer or rounding supports only continuous G01/G02/G03 contour moves.",
        "拐角倒角或倒圆数值必须大于 0。" to
            "Corner chamfer or rounding value must be positive.",
        "拐角过渡缺少前一段轮廓的起点。" to
            "Corner transition is missing the preceding contour start.",
        "拐角圆弧缺少相容的圆心或加工平面信息。" to
            "Corner arc is missing compatible center or plane geometry.",
        "拐角过渡不支持螺旋或跨加工平面的连接。" to
            "Corner transition does not support a helical or cross-plane junction.",
        "拐角过渡的相邻轮廓长度为 0。" to
            "Corner transition has a zero-length adjacent contour.",
        "拐角尺寸与相邻轮廓的可用几何范围不相容。" to
            "Corner size is incompatible with the available adjacent contour geometry.",
        "不支持的 FANUC 车削上下文循环 G{0}。" to
            "Unsupported FANUC turning contextual cycle G{0}.",
        "不支持的 FANUC 车削复合循环 G{0}。" to
            "Unsupported FANUC turning compound cycle G{0}.",
        "轮廓 P/Q 范围为空。" to "Contour P/Q range is empty.",
        "{0} 需要已激活的 MCALL 钻孔循环。" to
            "{0} requires an active MCALL drilling cycle.",
        "第 {1} 行的 {0} 需要 DP 或 DPR 深度参数。" to
            "{0} on line {1} requires DP or DPR depth.",
        "第 {0} 行的 CYCLE83 需要大于 0 的首次钻孔深度。" to
            "CYCLE83 on line {0} requires a positive first drilling depth."
    )

    fun display(diagnostic: Diagnostic, language: AppLanguage): String {
        // This `when` is an expression with no `else`, so it must list every `DiagnosticLevel`.
        // Adding a level is a compile error until a label is added here.
        val prefix = when (diagnostic.level) {
            DiagnosticLevel.ERROR -> language.text("Error", "错误")
            DiagnosticLevel.WARNING -> language.text("Warning", "警告")
            DiagnosticLevel.INFO -> language.text("Info", "提示")
        }
        val line = if (diagnostic.line > 0) {
            " · " + language.text("Line ${diagnostic.line}", "第 ${diagnostic.line} 行")
        } else {
            ""
        }
        return "$prefix$line: ${display(diagnostic.text, language)}"
    }

    /**
     * Tries three stages in a fixed order: the address-expression wrapper, then the template
     * table, then the `" / "` bilingual split. Each stage returns as soon as it produces a result.
     * A message that no stage recognises comes back unchanged, so untranslated text still shows
     * instead of disappearing.
     */
    fun display(message: String, language: AppLanguage): String {
        // This runs before the table search because the wrapper surrounds an arbitrary inner
        // message, which no single template could cover. Both the Chinese and English prefixes are
        // accepted, so the wrapper can be re-rendered in either direction.
        addressExpressionError.matchEntire(message)?.let { match ->
            val axis = match.groupValues[1]
            // The detail goes back through this same method, so it gets the full treatment. That
            // includes template matching, the bilingual split and even another nested wrapper. The
            // recursion ends because each level works on a strictly shorter string.
            val detail = display(match.groupValues[2], language)
            // The identifier is copied through untouched, and only the wrapper wording and the
            // detail change. In English, `X 地址表达式无效：除零错误` becomes `X address expression is
            // invalid: Division by zero`.
            return language.text(
                "$axis address expression is invalid: $detail",
                "$axis 地址表达式无效：$detail"
            )
        }
        // Detects the target language by asking `language.text` to choose between two marker
        // strings and comparing the result with the English marker. The first argument of `text`
        // is the English choice, as in every other call in this file. English output searches the
        // Chinese side of the table; any other result searches the English side.
        if (language.text("english", "chinese") == "english") {
            // A `null` from `translate` means no template matched. In that case the code falls
            // through to the bilingual split below rather than returning.
            translate(message, chineseToEnglish = true)?.let { return it }
        } else {
            // The Chinese UI also goes through the table, so messages produced in English are
            // rendered in Chinese too. A message already in the target language normally matches
            // no source template and falls through.
            translate(message, chineseToEnglish = false)?.let { return it }
        }
        // Fall back to a bilingual message joined with " / ".
        val separatorIndex = message.lastIndexOf(" / ")
        // Without the separator there is nothing to split, so unknown single-language text is
        // shown as-is in either language.
        if (separatorIndex < 0) return message
        // Splitting at the last occurrence keeps every earlier `" / "` on the Chinese side, so
        // only the final segment is treated as English. For example, `除零 / Division by zero` gives
        // `除零` and `Division by zero`.
        val chinese = message.substring(0, separatorIndex)
        // Skips the full separator length so that the English part carries no leading slash or
        // space.
        val english = message.substring(separatorIndex + " / ".length)
        // Chooses between the two halves with the same language selector as the labels above. The
        // English half is the first argument and the Chinese half is the second.
        return language.text(english, chinese)
    }

    /**
     * Returns the translated text from the first pair whose source side matches the entire
     * message, or `null` after checking all pairs. The cost grows with the table size, since every
     * templated pair builds and compiles a new regex on each call.
     */
    private fun translate(message: String, chineseToEnglish: Boolean): String? {
        pairs.forEach { pair ->
            val source = if (chineseToEnglish) pair.first else pair.second
            val target = if (chineseToEnglish) pair.second else pair.first
            // The non-local `return` leaves `translate` at the first success. Later pairs are
            // never tried, which is what makes list order decisive.
            matchTemplate(message, source, target)?.let { return it }
        }
        // Reached only when no pair matched; the caller then moves on to its bilingual fallback.
        return null
    }

    // Turns each {n} in the source template into a capture group and fills the captures into the target's {n}.
    private fun matchTemplate(message: String, source: String, target: String): String? {
        // Slots are collected in the order they appear in the source text. That order fixes which
        // capture group belongs to which slot number.
        val placeholders = placeholder.findAll(source).toList()
        // A template without slots needs no regex: it matches only when the message is exactly
        // equal to it. For example, `除零错误` maps to `Division by zero`, while `除零错误。` matches
        // nothing here.
        if (placeholders.isEmpty()) return if (message == source) target else null
        // The pattern is anchored at both ends, so a template never matches just part of a longer
        // message. For example, `{0} 目标 {1} 不存在` cannot match a message that continues past `不存在`.
        val pattern = buildString {
            append('^')
            // `index` marks where the next literal stretch of the source begins. It moves past
            // each slot's closing brace as the loop goes on.
            var index = 0
            placeholders.forEach { result ->
                append(Regex.escape(source.substring(index, result.range.first)))
                // Each slot becomes a lazy capture. With both anchors present, the captures still
                // cover the whole message, but each takes the shortest text that lets the rest
                // match. For example, `ABS需要1个参数` against `{0}需要{1}个参数` captures `ABS` and `1`,
                // giving `ABS requires 1 arguments`. Because `.` does not match line breaks here,
                // a value that contains a line break makes the template fail to match.
                append("(.*?)")
                // `range.last` is the closing brace, so the next literal stretch starts one
                // character after the slot.
                index = result.range.last + 1
            }
            // Adds the literal text after the last slot, which may be empty. `Regex.escape` makes
            // characters such as `(`, `[`, `.` and `?` match themselves. This is what lets
            // templates like `ABS(-10)` or `POW[底数,指数]` match literally.
            append(Regex.escape(source.substring(index)))
            // The closing anchor pairs with the `^` above to require a whole-message match.
            append('$')
        }
        // `groupValues[0]` is the entire match, so the slot captures begin at index 1. If the
        // message does not match, the method returns `null` and the caller tries the next pair.
        val values = Regex(pattern).matchEntire(message)?.groupValues ?: return null
        // Starts from the target template and fills its slots one at a time.
        var translated = target
        placeholders.forEachIndexed { index, result ->
            translated = translated.replace("{${result.groupValues[1]}}", values[index + 1])
        }
        // A target slot with no matching source slot would be left as a literal `{n}`. Every shown
        // pair uses the same slot numbers on both sides.
        return translated
    }
}
