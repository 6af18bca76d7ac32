/*
 * Provides a fixed catalogue of example CNC part programs as in-memory data. It is one read-only
 * list of BuiltInSampleDefinition records, and each record pairs a G-code text body with an id, a
 * display name, a controller dialect, a machine type, a file extension and a two-level category
 * path. Fanuc entries use the nc extension, and their macro samples use # variables with bracketed
 * expressions. Siemens entries use R parameters, DEF and WHILE/ENDWHILE, with mpf for main
 * programs and spf for the MILLING_P00x subprograms. Nothing here changes after construction; the
 * only work done is building the list and trimming each body.
 */
package com.torrotix.android.data

/**
 * Because the object is internal, the list is visible only inside its own module. As a Kotlin
 * object, it is created on first access, and all bodies are built at that moment. The display name
 * cannot serve as a key: "R等距层切铣圆弧" appears once under Controller.FANUC and once under
 * Controller.SIEMENS, and only the id separates them. In every entry here, the first categoryPath
 * element agrees with machineType: "车床" goes with TURNING and "铣床" goes with MILLING. The second
 * element gives the group, such as "宏程序" or "综合案例", so new entries should follow the same pairing.
 */
internal object BuiltInSampleData {
    /**
     * Each body is a raw string passed through trimIndent(). That call drops the blank first line
     * after the opening quotes and the whitespace-only closing line. The bodies start at column
     * zero, so no indentation is removed, and the four-space nesting in the FOR/REPEAT sample is
     * kept. An extra blank line before the closing quotes survives as a trailing newline; one
     * example is the G92 body, which ends "%\n". In raw strings, ${'$'} yields a literal dollar
     * sign, because "$PATH" would otherwise be read as a template. The list order is the
     * declaration order, and subprogram names such as O101 or MILLING_P001 match the calls M98
     * P101 and MILLING_P001 in the bodies.
     */
    val definitions = listOf(
        BuiltInSampleDefinition(
            id = "sample-18e776720a0f949b0312",
            name = "G90 外径 内径 车削循环",
            controller = Controller.FANUC,
            machineType = MachineType.TURNING,
            fileExtension = "nc",
            categoryPath = listOf("车床", "单一型固定循环"),
            content = """
%
O1001

N1
G40 G99
G97 S800 M03
T0101
G00 X42.0 Z2.0
G90 X24.0 Z-15.0 F0.25
X22.0
X20.0
G00 X50.0 Z2.0
M00

N2
G40 G99
G97 S800 M03
T0101
G00 X45.0 Z-13.0
G90 X44.0 Z-30.0 R-5 F0.25
X42.0 R-5
X40.0 R-5
G00 X50.0 Z2.0
M00

N3
G40 G99
G97 S800 M03
T0101
G00 X42.0 Z-28.0
G90 X42.0 Z-45.0 F0.25
X40.0
G00 X50.0 Z2.0
M00

N4
G40 G99
G97 S800 M03
T0101
G00 X50.0 Z-43.0
G90 U-16.0 W-17.0 R5 F0.25
U-18.0 R5
U-20.0 R5
G00 X50.0 Z2.0
M00

M30
%
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-4abc56236d04594ab2d1",
            name = "G92 螺纹螺纹切削循环",
            controller = Controller.FANUC,
            machineType = MachineType.TURNING,
            fileExtension = "nc",
            categoryPath = listOf("车床", "单一型固定循环"),
            content = """
%
O1001

N1
G40 G99
G97 S800 M03
T0101
G00 X42.0 Z2.0
G92 X24.0 Z-15.0 F2
X22.0
X20.0
G00 X50.0 Z2.0
M00

N2
G40 G99
G97 S800 M03
T0101
G00 X42.0 Z-13.0
G92 X44.0 Z-30.0 R-5 F2
X42.0 R-5
X40.0 R-5
G00 X50.0 Z2.0
M00

N3
G40 G99
G97 S800 M03
T0101
G00 X42.0 Z-28.0
G92 X42.0 Z-45.0 F2
X40.0
G00 X50.0 Z2.0
M00

N4
G40 G99
G97 S800 M03
T0101
G00 X50.0 Z-43.0
G92 U-16.0 W-17.0 R5 F2
U-18.0 R5
U-20.0 R5
G00 X50.0 Z2.0
M00

M30
%

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-7721124524903f23f486",
            name = "G94 端面车削循环",
            controller = Controller.FANUC,
            machineType = MachineType.TURNING,
            fileExtension = "nc",
            categoryPath = listOf("车床", "单一型固定循环"),
            content = """
%
O1001

N1
G40 G99
G97 S800 M03
T0101
G00 X20.0 Z4.0
G94 X10 Z-1 R5 F0.25
Z-3
Z-5
G00 X50.0 Z10.0
M00

N2
G40 G99
G97 S800 M03
T0101
G00 X42.0 Z2
G94 X20 Z-1 F0.25
Z-3
Z-5
G00 X50.0 Z2.0
M00

N3
G40 G99
G97 S800 M03
T0101
G00 X42.0 Z-5.0
G94 X30 W-1 R-5 F0.25
W-3
W-5
G00 X50.0 Z2.0
M00


M30
%
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-323500e27870dd5aae6f",
            name = "G71 外径粗削循环",
            controller = Controller.FANUC,
            machineType = MachineType.TURNING,
            fileExtension = "nc",
            categoryPath = listOf("车床", "复合型固定循环"),
            content = """%
O1005
G21 G40 G99
G97 S800 M03
T0101
G00 X62.0 Z2.0
G71 U2.0 R0.5
G71 P10 Q20 U0.5 W0.2 F0.25
N10 G00 X20.0
G01 Z0.0
G01 Z-20.0
G01 X25.0
G02 X35.0 Z-25.0 R5.0
G01 Z-45.0
G01 X50.0
G01 Z-70.0
N20 G01 X60.0
G00 X62.0 Z2.0
M30
%

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-6477f2dafb691d820f60",
            name = "G72 端面切削循环",
            controller = Controller.FANUC,
            machineType = MachineType.TURNING,
            fileExtension = "nc",
            categoryPath = listOf("车床", "复合型固定循环"),
            content = """
%
O1006
G21 G40 G99
G97 S700 M03
T0101
G00 X62.0 Z2.0
G72 W1.5 R0.5
G72 P10 Q20 U0.4 W0.2 F0.22
N10 G00 Z-40
G01 X50.0
G01 Z-25
G01 X35.0
G01 Z-15
G02 X25 Z-10 R5
G01 X20
N20 G01 Z0
G00 X62.0 Z2.0
M30
%
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-cf871cac6b7aeedad96b",
            name = "G72 端面切削循环2",
            controller = Controller.FANUC,
            machineType = MachineType.TURNING,
            fileExtension = "nc",
            categoryPath = listOf("车床", "复合型固定循环"),
            content = """
%
O1001
G40 G99
G97 S700 M03
T0101
N010 G50 X220.0 Z190.0
N011 G00 X176.0 Z132.0
N012 G72 W7.0 R1.0 
N013 G72 P014 Q019 U4.0 W2.0 F0.3 S550
N014 G00 Z56.0 S700
N015 G01 X120.0 W14.0 F0.15
N016 W10.0
N017 X80.0 W10.0
N018 W20.0
N019 X36.0 W22.0
N020 G70 P014 Q019
N021 G00 X176.0 Z132.0
M05 M09
M30
%
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-ca0664515d9d6d8583fe",
            name = "G73 闭环切削循环",
            controller = Controller.FANUC,
            machineType = MachineType.TURNING,
            fileExtension = "nc",
            categoryPath = listOf("车床", "复合型固定循环"),
            content = """
%
O0001
G40 G99 G97
S600 M03
T0101
G00 X52.0 Z3.0

G73 U10.0 W2.0 R3
G73 P10 Q20 U0.4 W0.1 F0.2

N10 G00 X20.0 Z2.0
G01 Z-10.0 F0.08
X30.0
G02 X40.0 Z-15.0 R5.0
G01 Z-30.0 X45.0
Z-40.0
N20 X52.0

S1200 F0.15
G70 P10 Q20

G00 X60 Z10
M05
M30
%
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-704d7a486d99b030b616",
            name = "G73 闭环切削循环2",
            controller = Controller.FANUC,
            machineType = MachineType.TURNING,
            fileExtension = "nc",
            categoryPath = listOf("车床", "复合型固定循环"),
            content = """%
O1001
G40 G99
G97 S700 M03
T0101
N010 G50 X270.0 Z210.0 ;
N011 G00 X220.0 Z160.0 ;
N012 G73 U14.0 W14.0 R3 ;
N013 G73 P014 Q019 U4.0 W2.0 F0.3 S0180 ;
N014 G00 X80.0 W-40.0 ;
N015 G01 W-20.0 F0.15 S0600 ;
N016 X120.0 W-10.0;
N017 W-20.0 S0400 ;
N018 G02 X160.0 W-20.0 R20.0 ;
N019 G01 X180.0 W-10.0 S0280 ;
N020 G70 P014 Q019 ;
N021 X250.0 Z200.0
M05 M09
M30
%
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-95d11485c3e9ffe563bc",
            name = "G74 端面切断循环",
            controller = Controller.FANUC,
            machineType = MachineType.TURNING,
            fileExtension = "nc",
            categoryPath = listOf("车床", "复合型固定循环"),
            content = """
%
O1009
G21 G40 G99
G97 S700 M03
T0303
G00 X0.0 Z2.0
G74 R1.0
G74 Z-30.0 Q4000 F0.12
G00 Z100.0
M05 M09
M30
%

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-3385ce251396af6b2762",
            name = "G74 端面切断循环2",
            controller = Controller.FANUC,
            machineType = MachineType.TURNING,
            fileExtension = "nc",
            categoryPath = listOf("车床", "复合型固定循环"),
            content = """
%
O0001
G40 G99 G97
S400 M03
T0303
G00 X52 Z2.0
G74 R0.8
G74 X48.5 Z-8.0 P1000 Q1500 R0.2 F0.06
G00 Z2
M05 M09
M30
%
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-cac757a596e100571373",
            name = "G75 外径 内径切断循环",
            controller = Controller.FANUC,
            machineType = MachineType.TURNING,
            fileExtension = "nc",
            categoryPath = listOf("车床", "复合型固定循环"),
            content = """
%
O0001
G40 G99 G97
S500 M03
T0404
G00 X52.0 Z2.0
G00 Z-18.0 
G75 R0.8
G75 X40.0 Z-25.0 P1500 Q1000 F0.07
G00 X60.0
Z20.0
X60.0 Z20.0
M05 M09
M30
%
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-a0a3ac084762a7001cf6",
            name = "G76 复合型螺纹切削循环",
            controller = Controller.FANUC,
            machineType = MachineType.TURNING,
            fileExtension = "nc",
            categoryPath = listOf("车床", "复合型固定循环"),
            content = """
%
O1011
G40 G99
G97 S500 M03
T0101
G00 X32.0 Z5.0
G76 P020060 Q100 R0.05
G76 X27.6 Z-30.0 P1300 Q500 F2.0
G00 X40.0 Z10.0
M05 M09
M30
%
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-0212bad9cfc6ac7de2be",
            name = "凸圆弧螺纹",
            controller = Controller.FANUC,
            machineType = MachineType.TURNING,
            fileExtension = "nc",
            categoryPath = listOf("车床", "宏程序"),
            content = """
%
O0001
T0101
M03 S500
G99
G00 X55 Z-2
#1=3
#2=1
WHILE[#1GE#2]DO1
#3=SQRT[9-#1*#1]
#4=5-#3
#5=2*[22+#1]
G00 X[#5] Z-2
G32 Z-50 F10
G0 X55
Z-2
G00 X[#5] Z[#4-4]
G32 Z-50 F10
G0 X55
Z-2
G00 X[#5]Z[-#4]
G32 Z-50 F10
G00 X55
Z-2
#1=#1-0.05
END1
G0 X100
M30
%

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-461e22e5cc1037b0702e",
            name = "凹圆弧螺纹",
            controller = Controller.FANUC,
            machineType = MachineType.TURNING,
            fileExtension = "nc",
            categoryPath = listOf("车床", "宏程序"),
            content = """
%
O1001
T0101
M03 S1600
G99
M08
G00 X45 Z5 
#1=40
#2=34
WHILE[#1GE#2]DO1
G00 X#1 Z1
G32 Z-50 F8
G00 X45
Z0
G00 X#1 Z-1
G32 Z-50 F8
G00 X45
Z0
#1=#1-0.1
END1

#1=0
#2=-1
WHILE[#1GE#2]DO1
#3=SQRT[1*1-#1*#1]
#4=2*[#1+17]
G00 X#4 Z#3
G32 Z-50 F8
G00 X45
Z0
G00 X#4 Z-#3
G32 Z-50 F8
G00 X45
Z0
#1=#1-0.1
END1

G00 X50
Z2
M05
M09
M30
%

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-db214e2e1ed765473184",
            name = "圆弧",
            controller = Controller.FANUC,
            machineType = MachineType.TURNING,
            fileExtension = "nc",
            categoryPath = listOf("车床", "宏程序"),
            content = """
O1001
T0101
M03 S1600
G99
M08
G00 X30 Z2
G00 X0 Z0
#1=0
#2=-20
WHILE[#1GE#2]DO1
#3=10+#1
#4=SQRT[10*10-#3*#3]
G01 X[2*#4] Z[#1]F0.1
#1=#1-0.1
END1
G00 X50 
Z2
M30

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-d3da0f924f2597860348",
            name = "抛物线",
            controller = Controller.FANUC,
            machineType = MachineType.TURNING,
            fileExtension = "nc",
            categoryPath = listOf("车床", "宏程序"),
            content = """
O1001
T0101
M03 S1600
G99
M08
G00 X30 Z2
G00 X0 Z0
#1=0
#2=20
WHILE[#1LE#2]DO1
#3=-0.05*#1*#1
G01 X[2*#1] Z[#3]F0.1
#1=#1+0.1
END1
G00 X50 Z2
M30

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-6e696207f68d628c6b9a",
            name = "椭圆",
            controller = Controller.FANUC,
            machineType = MachineType.TURNING,
            fileExtension = "nc",
            categoryPath = listOf("车床", "宏程序"),
            content = """
O1001
T0101
M03 S1600
G99
M08
G00 X150 Z2
#1=0
#2=-160
WHILE[#1GE#2]DO1
#3=#1+80
#4=-50*SQRT[1-[#3*#3]/[80*80]]+69.7
G01 X[2*#4] Z[#1]F0.1
#1=#1-0.1
END1
G00 X150 
Z2
M30""".trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-0b5eeaf3bdf09211a378",
            name = "椭圆螺纹",
            controller = Controller.FANUC,
            machineType = MachineType.TURNING,
            fileExtension = "nc",
            categoryPath = listOf("车床", "宏程序"),
            content = """
%
O0001
T0101
M03 S500
G99
G00 X45 Z5
#1=0
#2=-6.93
WHILE[#1GE#2]DO1
#3=#1+3.46
#4=-2*SQRT[1-#3*#3/16]+21
G00 X[2*#4] Z[#1+5]
G32 Z-50 F8
G0 X45
Z5
#1=#1-0.1
END1
G0 X100
M30
%

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-f2cc27036b5496b7aa31",
            name = "锥度",
            controller = Controller.FANUC,
            machineType = MachineType.TURNING,
            fileExtension = "nc",
            categoryPath = listOf("车床", "宏程序"),
            content = """O1001
T0101
M03 S1600
G99
M08
G00 X42 Z2
G00 X28.9 Z0
#1=0
#2=18
WHILE[#1LE#2]DO1
#3=28.9+2*[TAN[20]*#1]
G01 X[#3] Z[-#1]F0.1
#1=#1+0.1
END1
G00 X50 Z2
M30

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-42fb6650f012abda82c0",
            name = "锥度螺纹",
            controller = Controller.FANUC,
            machineType = MachineType.TURNING,
            fileExtension = "nc",
            categoryPath = listOf("车床", "宏程序"),
            content = """
%
O0001
T0101
M03 S400
G99
G00 X45 Z5
#1=4
#2=0
WHILE[#1GE#2]DO1
#3=TAN[30]*#1
#4=4.73+#3
#5=2*[16+#1]
G00 X[#5] Z[5-#4] 
G32 Z-50 F8
G0 X45
Z5
G00 X[#5] Z[5+#4] 
G32 Z-50 F8
G0 X45
Z5
#1=#1-0.1
END1
G0 X100
M30
%

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-d21fd4e0540594ad6b5d",
            name = "Fanuc Turning",
            controller = Controller.FANUC,
            machineType = MachineType.TURNING,
            fileExtension = "nc",
            categoryPath = listOf("车床", "综合案例"),
            content = """
%
O0001
T0101
G0 G53 X60 Z260
G52 X0 Z250
G50 S4000
G96 S250 M3
M8

G90 G0 G42 X-1.5 Z1
G1 X0 Z0 F0.25
G3 X16 Z-4 I0 K-10
G1 Z-12
G2 X22 Z-15 R3
G1 X24
G3 X30 Z-18 I0 K-3
G1 Z-20
X35 Z-40
Z-57
G2 X41 Z-60 R3
G1 X46
X52 Z-63
G0 G40 G97 X50 Z10 M9

T0202
G96 S210 M3
G0 G42 X50 Z-60 M8
G1 Z-70 F0.12
G2 X50 Z-80 I6.245 K-5
G0 G40 X60 Z10 M9
G0 G53 X60 Z260
M5
M30
%
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-e39c2b54415e619d8e63",
            name = "R等距层切铣圆弧",
            controller = Controller.FANUC,
            machineType = MachineType.MILLING,
            fileExtension = "nc",
            categoryPath = listOf("铣床", "宏程序"),
            content = """
%
(R等距层切铣圆弧)

G00X0Y0
Z0
#1=90
WHILE[#1GE5]DO1
#2=-COS[#1]*100
#3=SIN[#1]*100
G01Y[-#3] Z#2
G02J[#3]
#1=#1-5
END1

G00X0Y0
Z100
M30
%
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-fccdf4d049224f860c15",
            name = "R等距螺旋铣圆弧",
            controller = Controller.FANUC,
            machineType = MachineType.MILLING,
            fileExtension = "nc",
            categoryPath = listOf("铣床", "宏程序"),
            content = """
%
(R等距螺旋铣圆弧)

G00X0Y0
Z0
#1=90  (START)
#2=5 (END)
#3=5    (AP)

#4=1 (螺旋精度 °)
#5=270 (起始角度位置)
WHILE[#1GE#2]DO1
#6=#3/[360/#4]
#7=-COS[#1]*100
#8=SIN[#1]*100
G01X[#8*COS[#5]]Y[#8*SIN[#5]]Z#7F1000
#5=#5+#4
#1=#1-#6
END1
G00X0Y0
Z100

M30
%
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-cb755d4557ebfb906457",
            name = "Z等距层切铣圆弧",
            controller = Controller.FANUC,
            machineType = MachineType.MILLING,
            fileExtension = "nc",
            categoryPath = listOf("铣床", "宏程序"),
            content = """
%
(Z等距层切铣圆弧)

G00X0Y0
Z0
#1=0
WHILE[#1GE-96]DO1
#2=-#1
#3=SQRT[[100*100]-[#2*#2]]
G01Y[-#3] Z#1
G02J[#3]
#1=#1-4
END1

G00X0Y0
Z100
M30
%
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-9894f2869a5a90bc009f",
            name = "Z等距螺旋铣圆弧",
            controller = Controller.FANUC,
            machineType = MachineType.MILLING,
            fileExtension = "nc",
            categoryPath = listOf("铣床", "宏程序"),
            content = """
%
(Z等距螺旋铣圆弧)

G00 X0 Y0
Z0
#1=0  (START)
#2=-96 (END)
#3=4    (AP)

#4=1 (螺旋精度 °)
#5=270 (起始角度位置)
WHILE[#1GE#2]DO1
#6=#3/[360/#4]
#7=-#1
#8=SQRT[[100*100]-[#7*#7]]
G01 X[#8*COS[#5]] Y[#8*SIN[#5]] Z#1 F1000
#5=#5+#4
#1=#1-#6
END1
G00 X0 Y0
Z100

M30
%

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-39ead9fbbcad049f9c33",
            name = "层切铣锥度",
            controller = Controller.FANUC,
            machineType = MachineType.MILLING,
            fileExtension = "nc",
            categoryPath = listOf("铣床", "宏程序"),
            content = """
%
(层切铣锥度)

G00X0Y0
Z0
#1=0
WHILE[#1GE-96]DO1
#2=100+#1
#3=TAN[30]*#2
G01Y[-#3] Z#1
G02J[#3]
#1=#1-4
END1

G00X0Y0
Z100
M30
%
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-ce67088d8c25e41605aa",
            name = "螺旋铣锥度",
            controller = Controller.FANUC,
            machineType = MachineType.MILLING,
            fileExtension = "nc",
            categoryPath = listOf("铣床", "宏程序"),
            content = """
%
(螺旋铣锥度)

G00X0Y0
Z0
#1=0  (START)
#2=-96 (END)
#3=4    (AP)

#4=1 (螺旋精度 °)
#5=270 (起始角度位置)
WHILE[#1GE#2]DO1
#6=#3/[360/#4]
#7=100+#1
#8=TAN[30]*#7
G01X[#8*COS[#5]]Y[#8*SIN[#5]]Z#1F1000
#5=#5+#4
#1=#1-#6
END1
G00X0Y0
Z100

M30
%
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-bc9d3e9aae5a68c4b170",
            name = "O100",
            controller = Controller.FANUC,
            machineType = MachineType.MILLING,
            fileExtension = "nc",
            categoryPath = listOf("铣床", "综合案例"),
            content = """
O100 (SAMPLE PROGRAM)
G17 G40 G80 G49
T1 M06
(FACE MILLING/DIA100.FACE MILL)
N100 G90 G54 G0 X260. Y27.5;
G43 Z100. H1
S380 M3 F304
Z0.5
M98 P101
G90 G0 Z5.
N101 X260. Y27.5
Z0
M98 P101
G90 G0 Z100. M5
M09
M00

T2 M06
(DRILLING/DIA30.DRILL)
N110 G90 G54 G0 X140. Y75.
G43 Z100. H2
S244 M3
G98 G73 Z-42. R3. Q3. F37 M8
G80 M05
M09
M00

T3 M06
(BORING/DIA40.BORING.BAR)
N120 G90 G54 G0 X140. Y75.
G43 Z100. H3
S716 M3
G98 G76 Z-33. R3. Q.5 F85
G80 M05
M09
M00

T4 M06
(OUTSIDE MILLING/DIA30.ENDMILL)
N130 G90 G54 G0 X-20. Y20.
G43 Z100. H4
S244 M3 F48
Z-20. M8
M98 P102
G90 G0 Z100. M05
M09
M00

T5 M06
(POCKET MILLING/DIA20.ENDMILL)
N140 G90 G54 G0 X65. Y75.
G43 Z100. H5
S366 M3 F18
Z5. M8
G1 Z-15.
Z-20. M8
F36
M98 P103
G90 G0 Z100. M05
M09
M00

T6 M06
(M10 DRILLING/DIA8.5 DRILL)
N150 G90 G54 G0 X20. Y20.
G43 Z100. H6
S860 M3
G99 G73 Z-24.55 R3. Q1. F86.M8 K0
M98 P104
G80 G90 G0 Z100. M05
M09
M00

T7 M06;
(CHAMFERING/DIA16.CHAMFERING DRILL)
N160 G90 G54 G0 X20. Y20.
G43 Z100. H7
S665 M3
G98 G82 Z-5.5 R-1.25 P200 F66 M8 K0
M98 P104
G80 G90 G0 Z100. M05
M09
M00

T8 M06
(TAPPING/M10 TAP)
N170 G90 G54 G0 X20. Y20.
G43 Z100. H8
S255 M3
G99 G84 Z-18. R15. F382 M8 K0
M98 P104
G80 G90 G0 Z100. M05
M09
M00

T00 M06
G91 G28 X0
M30
%

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-865c44d79e508c869bec",
            name = "O101",
            controller = Controller.FANUC,
            machineType = MachineType.MILLING,
            fileExtension = "nc",
            categoryPath = listOf("铣床", "综合案例"),
            content = """
%
O101
(FACE MILL)
G1 X-60.
G0 Y105.
G1 X260.
M99
%
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-98b4a8ec3f5d8e6ddc5a",
            name = "O102",
            controller = Controller.FANUC,
            machineType = MachineType.MILLING,
            fileExtension = "nc",
            categoryPath = listOf("铣床", "综合案例"),
            content = """
O102
(GAISHUU)
G91 G41 G0 Y-30. D4
G3 X30. Y30. R30.
G1 Y110.
G2 X10. Y10. R10.
G1 X160.
G2 X10. Y-10. R10.
G1 Y-110.
G2 X-10. Y-10. R10.
G1 X-160.
G2 X-10. Y10. R10.
G3 X-30. Y30. R30.
G40 G1Y-30.
M99
%
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-a2314b75d95074c06ef3",
            name = "O103",
            controller = Controller.FANUC,
            machineType = MachineType.MILLING,
            fileExtension = "nc",
            categoryPath = listOf("铣床", "综合案例"),
            content = """
%
O103
(POCKET)
G91 G1 Y15.
X-11.25
Y-30.
X22.5
Y30.
X-11.25
G41 G1 Y25. D5
X-22.5
G3 X-10. Y-10. R10.
G1 Y-60.
G3 X10. Y-10. R10.
G1 X45.
G3 X10. Y10. R10.
G1 Y60.
G3 X-10. Y10. R10.
G1 X-22.5
G40 Y-25.
M99
%

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-b12a4aa58c472dee999b",
            name = "O104",
            controller = Controller.FANUC,
            machineType = MachineType.MILLING,
            fileExtension = "nc",
            categoryPath = listOf("铣床", "综合案例"),
            content = """
%
O104
(ANA-ICHI)
G90 X20. Y20.
X100. Y20.
X180. Y20.
X180. Y130.
X100. Y130.
X20. Y130.
G80
M99
%

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-2ff9d17b6e2d0578e73f",
            name = "G76镗孔循环",
            controller = Controller.FANUC,
            machineType = MachineType.MILLING,
            fileExtension = "nc",
            categoryPath = listOf("铣床", "钻孔固定循环"),
            content = """
%
O0006
G40 G49 G80 G90 G17
G54 G00 X0 Y0 S1500 M03
G43 Z50 H04 M08

G99 G76 X40 Y40 Z-22.0 R3.0 Q1 P800 F90
X65 Y40
X65 Y65
X40 Y65
G80 Z50

G49 Z100 M09 X0 Y0 M05
M30
%
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-cb288e957ada58000baa",
            name = "G81钻孔循环",
            controller = Controller.FANUC,
            machineType = MachineType.MILLING,
            fileExtension = "nc",
            categoryPath = listOf("铣床", "钻孔固定循环"),
            content = """
%
O0001
G40 G49 G80 G90 G17
G54 G00 X0 Y0 S1200 M03
G43 Z50.0 H01 M08

G99 G81 X20.0 Y20.0 Z-12.0 R3.0 F100
X65 Y40
X65 Y65
X40 Y65
G80 Z50.0

G49 Z100.0 M09
X0 Y0 M05
M30
%
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-1574fecef016e1c42a73",
            name = "G82 锪孔循环",
            controller = Controller.FANUC,
            machineType = MachineType.MILLING,
            fileExtension = "nc",
            categoryPath = listOf("铣床", "钻孔固定循环"),
            content = """
%
O0002
G40 G49 G80 G90 G17
G54 G00 X0 Y0 S1000 M03
G43 Z50 H01 M08

G99 G82 X30 Y30 Z-5.0 R3.0 P1000 F80
X65 Y40
X65 Y65
X40 Y65
G80 Z50

G49 Z100 M09 X0 Y0 M05
M30
%
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-4d3d76e90cb0ad6081fd",
            name = "G83深孔啄钻循环",
            controller = Controller.FANUC,
            machineType = MachineType.MILLING,
            fileExtension = "nc",
            categoryPath = listOf("铣床", "钻孔固定循环"),
            content = """
%
O0003
G40 G49 G80 G90 G17
G54 G00 X0 Y0 S800 M03
G43 Z50 H01 M08

G99 G83 X25 Y25 Z-40.0 R3.0 Q5000 F70
X65 Y25
X65 Y65
X25 Y65
G80 Z50

G49 Z100 M09 X0 Y0 M05
M30
%
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-bc0e07a6801f6148a140",
            name = "G84攻丝循环",
            controller = Controller.FANUC,
            machineType = MachineType.MILLING,
            fileExtension = "nc",
            categoryPath = listOf("铣床", "钻孔固定循环"),
            content = """
%
O0004
G40 G49 G80 G90 G17
G54 G00 X0 Y0 S300 M03
G43 Z50 H02 M08

G99 G84 X20 Y20 Z-15.0 R5.0 F300
X65 Y40
X65 Y65
X40 Y65
G80 Z50

G49 Z100 M09 X0 Y0 M05
M30
%
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-44f3f06d07379699d680",
            name = "G85铰孔循环",
            controller = Controller.FANUC,
            machineType = MachineType.MILLING,
            fileExtension = "nc",
            categoryPath = listOf("铣床", "钻孔固定循环"),
            content = """
%
O0005
G40 G49 G80 G90 G17
G54 G00 X0 Y0 S1000 M03
G43 Z50 H03 M08

G99 G85 X30 Y30 Z-25.0 R3.0 F120
X65 Y40
X65 Y65
X40 Y65
G80 Z50

G49 Z100 M09 X0 Y0 M05
M30
%
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-1e9bc1f18672b8c3247b",
            name = "Siemens Turning",
            controller = Controller.SIEMENS,
            machineType = MachineType.TURNING,
            fileExtension = "mpf",
            categoryPath = listOf("车床", "综合案例"),
            content = """
T1 D1
G0 G53 X60 Z260 D0
TRANS X0 Z250
LIMS=5000
G96 S250 M3
M8

G90 G0 G42 X-1.5 Z1
G1 X0 Z0 F0.25
G3 X16 Z-4 I0 K-10
G1 Z-12
G2 X22 Z-15 CR=3
G1 X24
G3 X30 Z-18 I0 K-3
G1 Z-20
X35 Z-40
Z-57
G2 X41 Z-60 CR=3
G1 X46
X52 Z-63
G0 G40 G97 X50 Z10 M9

T2 D2
G96 S210 M3
G0 G42 X50 Z-60 M8
G1 Z-70 F0.12
G2 X50 Z-80 I6.245 K-5
G0 G40 X60 Z10 M9
G0 G53 X60 Z260 D0
M5
M30
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-57c997c60e4ece157b3a",
            name = "R等距层切铣圆弧",
            controller = Controller.SIEMENS,
            machineType = MachineType.MILLING,
            fileExtension = "mpf",
            categoryPath = listOf("铣床", "宏程序"),
            content = """
;R等距层切铣圆弧

;层切
G00 X0 Y0
Z0
R1=90
WHILE R1>=5
R2=-COS(R1)*100
R3=SIN(R1)*100
G01 Y=-R3 Z=R2
G02 J=R3
R1=R1-5
ENDWHILE

G00 X0 Y0
Z100

M30

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-ab8b4a27f403dfa21cb3",
            name = "R等距螺旋铣圆弧",
            controller = Controller.SIEMENS,
            machineType = MachineType.MILLING,
            fileExtension = "mpf",
            categoryPath = listOf("铣床", "宏程序"),
            content = """
;R等距螺旋铣圆弧

G00X0Y0
Z0
R1=90  ;START
R2=5 ;END
R3=5    ;AP

R4=1 ;螺旋精度 °
R5=270 ;起始角度位置
WHILE R1>=R2
R6=R3/(360/R4)
R7=-COS(R1)*100
R8=SIN(R1)*100
G01 X=R8*COS(R5) Y=R8*SIN(R5) Z=R7 F1000
R5=R5+R4
R1=R1-R6
ENDWHILE
G00 X0 Y0
Z100

M30

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-bf712a3027db4e768609",
            name = "Z等距层切铣圆弧",
            controller = Controller.SIEMENS,
            machineType = MachineType.MILLING,
            fileExtension = "mpf",
            categoryPath = listOf("铣床", "宏程序"),
            content = """
;Z等距层切铣圆弧

G00 X0 Y0
Z0
R1=0
WHILE R1>=-96
R2=-R1
R3=SQRT((100*100)-(R2*R2))
G01 Y=-R3 Z=R1
G02 J=R3
R1=R1-4
ENDWHILE

G00 X0 Y0
Z100

M30
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-0f2c745bfef49dd8dfb1",
            name = "Z等距螺旋铣圆弧",
            controller = Controller.SIEMENS,
            machineType = MachineType.MILLING,
            fileExtension = "mpf",
            categoryPath = listOf("铣床", "宏程序"),
            content = """
;Z等距螺旋铣圆弧

G00 X0 Y0
Z0
R1=0  ;START
R2=-96 ;END
R3=4    ;AP

R4=1 ;螺旋精度 °
R5=270 ;起始角度位置
WHILE R1>=R2
R6=R3/(360/R4)
R7=-R1
R8=SQRT((100*100)-POT(R7))
G01 X=R8*COS(R5) Y=R8*SIN(R5) Z=R1 F1000
R5=R5+R4
R1=R1-R6
ENDWHILE
G00 X0 Y0
Z100

M30

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-855f62c33b0b00157cf9",
            name = "层切铣锥度",
            controller = Controller.SIEMENS,
            machineType = MachineType.MILLING,
            fileExtension = "mpf",
            categoryPath = listOf("铣床", "宏程序"),
            content = """
;层切铣锥度

G00 X0 Y0
Z0
R1=0
WHILE R1>=-96
R2=100+R1
R3=TAN(30)*R2
G01 Y=-R3 Z=R1
G02 J=R3
R1=R1-4
ENDWHILE

G00 X0 Y0
Z100

M30

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-25a706852a02b2fe71c6",
            name = "FOR与REPEAT循环测试",
            controller = Controller.SIEMENS,
            machineType = MachineType.MILLING,
            fileExtension = "mpf",
            categoryPath = listOf("铣床", "宏程序"),
            content = """
;%_N_FOR_REPEAT_LOOP_TEST_MPF
;${'$'}PATH=/_N_MPF_DIR
; CNC PATH PARSER TEST - NOT MACHINE-READY
; CNC Path 解析测试，不可直接上机

DEF INT ROW=0
DEF REAL XPOS=0

G17 G90 G500
G0 X0 Y0 Z10
S1200 M3

; FOR tests a named counter and spaced expressions.
; FOR 测试命名计数变量及带空格表达式。
FOR ROW = (0 + 0) TO (2 + 1)
    XPOS=0
    G0 Z2
    G0 X0 Y=ROW*20
    G1 Z0 F300
    ; REPEAT runs once before UNTIL is evaluated.
    ; REPEAT 先执行一次，再判断 UNTIL。
    REPEAT
        G1 X=XPOS Y=ROW*20 F600
        XPOS=XPOS+20
    UNTIL (XPOS>60)
ENDFOR

; Label repetitions: omitted P means one additional repetition.
; 标签重复：省略 P 表示额外重复一次。
G91
BLOCK_A: G1 Z1 F400
REPEATB BLOCK_A

AAA: G1 X5
REPEAT AAA

START_LABEL: G1 Y5
END_LABEL: G1 X-5
REPEAT START_LABEL END_LABEL P=2

; LOOP is unconditional and exits through an explicit forward jump.
; LOOP 为无条件循环，通过明确的向前跳转退出。
R1=0
LOOP
    R1=R1+1
    G1 Y-5
    IF R1>=2 GOTOF LOOP_DONE
ENDLOOP
LOOP_DONE:

G90 G0 X60 Y60 Z10
M5
M30

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-303697eedb07dd7c97ac",
            name = "螺旋铣锥度",
            controller = Controller.SIEMENS,
            machineType = MachineType.MILLING,
            fileExtension = "mpf",
            categoryPath = listOf("铣床", "宏程序"),
            content = """
;螺旋铣锥度

G00 X0 Y0
Z0
R1=0  ;START
R2=-96 ;END
R3=4    ;AP

R4=1 ;螺旋精度 °
R5=270 ;起始角度位置
WHILE R1>=R2
R6=R3/(360/R4)
R7=100+R1
R8=TAN(30)*R7
G01 X=R8*COS(R5) Y=R8*SIN(R5) Z=R1 F1000
R5=R5+R4
R1=R1-R6
ENDWHILE
G00 X0 Y0
Z100


M30

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-3e656d38174fb2803138",
            name = "MILLING",
            controller = Controller.SIEMENS,
            machineType = MachineType.MILLING,
            fileExtension = "mpf",
            categoryPath = listOf("铣床", "综合案例"),
            content = """
;%_N_MILLING_MPF
;${'$'}PATH=/_N_MPF_DIR

; SAMPLE PROGRAM
G17 G90 G54

; FACE MILLING / DIA100 FACE MILL
T1 M6 
N100 G0 X260 Y27.5 D1 
G0 Z100
S380 M3 F304
G0 Z0.5

MILLING_P001
G0 Z5
N101 G0 X260 Y27.5
G0 Z0
MILLING_P001
G0 Z100
M5 M9
M00

; DRILLING / DIA30 DRILL
T2  M6
N110 G0 X140 Y75 D1
G0 Z100
S244 M3 F37
M8

CYCLE83(100,0,3,-42,,-3,,3)
M5 M9
M00

; BORING / DIA40 BORING BAR
T3  M6
N120 G0 X140 Y75 D1
G0 Z100
S716 M3 F85

CYCLE86(100,0,3,-33,,,0.5,0,0,0,0)
M5 M9
M00

; OUTSIDE MILLING / DIA30 ENDMILL
T4  M6
N130 G0 X-20 Y20 D1
G0 Z100
S244 M3 F48
G0 Z-20
M8

MILLING_P002
G90 G0 Z100
M5 M9
M00

; POCKET MILLING / DIA20 ENDMILL
T5 M6
N140 G0 X65 Y75 D1
G0 Z100
S366 M3 F18
G0 Z5
M8

G1 Z-15
G1 Z-20 F36
MILLING_P003
G90 G0 Z100
M5 M9
M00

; M10 DRILLING / DIA8.5 DRILL
T6  M6
N150 G0 X20 Y20 D1
G0 Z100
S860 M3 F86
M8

MCALL CYCLE83(100,0,3,-24.55,,-1,,1)
MILLING_P004
MCALL
G90 G0 Z100
M5 M9
M00

; CHAMFERING / DIA16 CHAMFERING DRILL
T7  M6
N160 G0 X20 Y20 D1
G0 Z100
S665 M3 F66
M8

MCALL CYCLE82(100,-1.25,0,-5.5,,0.2)
MILLING_P004
MCALL
G90 G0 Z100
M5 M9
M00

; TAPPING / M10 TAP
T8  M6
N170 G0 X20 Y20 D1
G0 Z100
S255 M3 F382
M8

MCALL CYCLE84(100,0,15,-18,,,,,,,,255,255)
MILLING_P004
MCALL
G90 G0 Z100
M5 M9
M00

M30

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-1b9d17bf9a9f5d0e8c41",
            name = "涡轮扇叶 5轴精修（仿真）",
            controller = Controller.SIEMENS,
            machineType = MachineType.MILLING,
            fileExtension = "mpf",
            categoryPath = listOf("铣床", "综合案例"),
            content = """
;%_N_BLADE_5AX_MACHINING_DEMO_MPF
;CNC PATH AUXILIARY SIMULATION DEMO ONLY
;CNC PATH 五轴辅助仿真示例, 不可直接用于机床加工
;REAL SINUMERIK POSTPROCESSING REQUIRES MACHINE-SPECIFIC TRAORI, CYCLE800 AND CYCLE832
;真实 SINUMERIK 后处理必须按机床结构配置 TRAORI、CYCLE800 与 CYCLE832

G17 G90 G54
T1 D1
M6
S12000 M3
M8

;TWELVE RADIAL AIRFOIL BLADES WITH FIVE-AXIS FINISHING
;十二个径向翼型叶片五轴精加工演示
;CONTINUOUS SPANWISE FINISHING OF PRESSURE AND SUCTION SURFACES
;压力面与吸力面沿叶高连续往复精加工
;R9=1 PRESSURE SIDE, R9=-1 SUCTION SIDE
;R9=1 压力面, R9=-1 吸力面
R16=0

WHILE R16<12
R17=R16*30
R9=1

WHILE R9>=-1
R13=0
IF R9==1
R12=1
ELSE
R12=-1
ENDIF

;RAPID TO THE SHARED LEADING-EDGE ROOT OF THIS SURFACE
;快速定位到本曲面的叶根前缘, 避免跨叶片切削连线
R1=-1
R4=0
R14=0
R5=42
R6=25
R7=-12.5
R8=0
R15=0
R22=50
R23=R7*COS(R22)
R24=R7*SIN(R22)+5
R10=R22+R9*3
R11=-8
R18=R5*COS(R11)+R23*SIN(R11)
R19=-R5*SIN(R11)+R23*COS(R11)
R20=R19*COS(R10)+R24*SIN(R10)
R21=-R19*SIN(R10)+R24*COS(R10)
G0 X=R18 Y=R20 Z=R21 A=R10 C=R11+R17

WHILE R13<=8
R1=-1+R13*0.25

IF R12==1
R4=0
WHILE R4<=100
R14=R4/100
R5=42+76*R14
R6=25-11*R14
R7=R1*R6/2
R8=-14*POT(R14)
R15=(3-1.4*R14)*(1-POT(R1))
R22=50-40*R14
R23=R8+R7*COS(R22)-R9*R15*SIN(R22)
R24=3*SIN(180*R14)+R7*SIN(R22)+R9*R15*COS(R22)
R10=R22+R9*3
R11=-8+16*R14
R18=R5*COS(R11)+R23*SIN(R11)
R19=-R5*SIN(R11)+R23*COS(R11)
R20=R19*COS(R10)+R24*SIN(R10)
R21=-R19*SIN(R10)+R24*COS(R10)
G1 X=R18 Y=R20 Z=R21 A=R10 C=R11+R17 F900
R4=R4+5
ENDWHILE
ELSE
R4=100
WHILE R4>=0
R14=R4/100
R5=42+76*R14
R6=25-11*R14
R7=R1*R6/2
R8=-14*POT(R14)
R15=(3-1.4*R14)*(1-POT(R1))
R22=50-40*R14
R23=R8+R7*COS(R22)-R9*R15*SIN(R22)
R24=3*SIN(180*R14)+R7*SIN(R22)+R9*R15*COS(R22)
R10=R22+R9*3
R11=-8+16*R14
R18=R5*COS(R11)+R23*SIN(R11)
R19=-R5*SIN(R11)+R23*COS(R11)
R20=R19*COS(R10)+R24*SIN(R10)
R21=-R19*SIN(R10)+R24*COS(R10)
G1 X=R18 Y=R20 Z=R21 A=R10 C=R11+R17 F900
R4=R4-5
ENDWHILE
ENDIF

R12=-R12
R13=R13+1
ENDWHILE

R9=R9-2
ENDWHILE

G0 X0 Y0 Z120 A0 C=R17
R16=R16+1
ENDWHILE

G0 X0 Y0 Z100 A0 C0
M9
M5
M30
        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-7f9af779108b3699f4ac",
            name = "MILLING_P001",
            controller = Controller.SIEMENS,
            machineType = MachineType.MILLING,
            fileExtension = "spf",
            categoryPath = listOf("铣床", "综合案例"),
            content = """
;%_N_MILLING_P001_SPF
;${'$'}PATH=/_N_SPF_DIR

; FACE MILL
G1 X-60
G0 Y105
G1 X260
M17

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-d851cb668a0ecf398ed1",
            name = "MILLING_P002",
            controller = Controller.SIEMENS,
            machineType = MachineType.MILLING,
            fileExtension = "spf",
            categoryPath = listOf("铣床", "综合案例"),
            content = """
;%_N_MILLING_P002_SPF
;${'$'}PATH=/_N_SPF_DIR

; OUTSIDE MILLING
G91
G41 D4 G0 Y-30
G3 X30 Y30 CR=30
G1 Y110
G2 X10 Y10 CR=10
G1 X160
G2 X10 Y-10 CR=10
G1 Y-110
G2 X-10 Y-10 CR=10
G1 X-160
G2 X-10 Y10 CR=10
G3 X-30 Y30 CR=30
G40 G1 Y-30
M17

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-3bed01d481a2a419ee47",
            name = "MILLING_P003",
            controller = Controller.SIEMENS,
            machineType = MachineType.MILLING,
            fileExtension = "spf",
            categoryPath = listOf("铣床", "综合案例"),
            content = """
;%_N_MILLING_P003_SPF
;${'$'}PATH=/_N_SPF_DIR

; POCKET MILLING
G91
G1 Y15
X-11.25
Y-30
X22.5
Y30
X-11.25
G41 D5 G1 Y25
X-22.5
G3 X-10 Y-10 CR=10
G1 Y-60
G3 X10 Y-10 CR=10
G1 X45
G3 X10 Y10 CR=10
G1 Y60
G3 X-10 Y10 CR=10
G1 X-22.5
G40 G1 Y-25
M17

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-63b4a1fb0548b02328be",
            name = "MILLING_P004",
            controller = Controller.SIEMENS,
            machineType = MachineType.MILLING,
            fileExtension = "spf",
            categoryPath = listOf("铣床", "综合案例"),
            content = """
;%_N_MILLING_P004_SPF
;${'$'}PATH=/_N_SPF_DIR

; HOLE POSITIONS
G90
X20 Y20
X100 Y20
X180 Y20
X180 Y130
X100 Y130
X20 Y130
M17

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-db1f2cdc9a6de24df1a3",
            name = "Siemens CYCLE81-86",
            controller = Controller.SIEMENS,
            machineType = MachineType.MILLING,
            fileExtension = "mpf",
            categoryPath = listOf("铣床", "钻孔固定循环"),
            content = """
GOTO N10

N10;CYCLE81
G00 G90 F200 S300 M3 ;确定工艺数值
D1 T3 Z110 ;返回退回平面
M6
X40 Y120 ;返回第一个钻削位置
CYCLE81 (110, 100, 2, 35) ;循环调用,带绝对最终钻削深度、安全距离和不完整的参数表
Y30 ;返回到下一个钻削位置
CYCLE81 (110, 102, , 35) ;循环调用,没有安全距离
G0 G90 F180 S300 M03 ;确定工艺数值
X90 ;返回到下一个位置
CYCLE81 (110, 100, 2, , 65) ;循环调用,带相对最终钻削深度和安全距离
M00 ;程序结束

N20;CYCLE82
G0 G90 F200 S300 M3 ;确定工艺数值
D1 T3 Z110 ;返回退回平面
M6
X24 Y15 ;返回钻削位置
CYCLE82 (110, 102, 4, 75, , 2) ;循环调用,带绝对最终钻削深度和安全距离
M00 ; 程序结束

N30;CYCLE83
G0 G17 G90 F50 S500 M4 ;确定工艺数值
D1 T42 Z155 ;返回退回平面
X80 Y120 ;返回第一个钻削位置
CYCLE83 (155, 150, 1, 5, ,100, , 20, , , 1, 0, , , 0.8)
;调用循环,带绝对值的深度参数
X80 Y60 ;返回到下一个钻削位置
CYCLE83 (155, 150, 1, , 145, ,  50, -0.6, 1, , 0.5, 1, , 8,  , , 0.4)
;调用循环,带相对最终钻削深度和相对第一钻削深度,安全距离为 1 毫米,进给系数为 0.5
M00 ; 程序结束

N40;CYCLE84
G0 G90 T4 D1 ;确定工艺数值
G17 X30 Y35 Z40 ;返回钻削位置
CYCLE84 (40, 36, 2, , 30, , 3, 5, , 90, 200, 500);循环调用,删除参数 PIT,没有绝对深度参数,没有停留时间,主轴在 90 度时停止,攻丝转速为 200,退回转速为 500
M00 ; 程序结束

N50;CYCLE85
G0 S500 M4 ;确定工艺数值
G18 T1 D1 Z70 X50 Y105 ;返回钻削位置
M6
CYCLE85 (102+3,102,2, ,25, ,300,1.5*300);循环调用,没有编程停留时间
M00 ; 程序结束

N60;CYCLE86
G0 G17 G90 F200 S300 ;确定工艺数值
D1 T3 Z112 ;返回退回平面
X70 Y50 ;返回钻削位置
CYCLE86 (112, 110, , 77, , 2, 3, -1, -1, +1, 45);循环调用,带绝对钻深
M30 ; 程序结束

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-57a70132ff244fda1d6b",
            name = "Siemens HOLES1",
            controller = Controller.SIEMENS,
            machineType = MachineType.MILLING,
            fileExtension = "mpf",
            categoryPath = listOf("铣床", "钻孔固定循环"),
            content = """
DEF REAL RFP=102, DP=22, RTP=105
DEF REAL SDIS, FDIS ;参数定义
DEF REAL SPCA=30, SPCO=20, STA1=0, DBH=20 ; 赋值
DEF INT NUM=5
SDIS=3 FDIS=10 ;安全距离的值和 第一个孔到参考点之间的距离值

G90 F30 S500 M3 D1 T1 ;确定工艺数值, 用于加工截面
G18 G0 Z20 Y105 X30 ;返回运行到出发位置
MCALL CYCLE81 (RTP, RFP, SDIS, DP) ;模态调用钻削循环
HOLES1 (SPCA, SPCO, STA1,  FDIS, DBH, NUM) ;调用成排孔循环,从第一个钻孔开始, 循环中仅返回 钻削位置
MCALL ;撤消选择模态调用
;换刀
G90 G0 Z30 Y75 X105 ;返回到第 5 个钻孔旁的位置
MCALL CYCLE84 (RTP, RFP,  SDIS, DP,, 3, , 4.2, , , 400);模态调用 攻丝循环
HOLES1 (SPCA, SPCO, STA1, FDIS, DBH, NUM) ;调用成排孔循环, 从第 5 个钻孔开始
MCALL ;撤消选择模态调用
M00 ; 程序

        """.trimIndent(),
        ),
        BuiltInSampleDefinition(
            id = "sample-0c169a1ac1d6c78460b4",
            name = "Siemens HOLES2",
            controller = Controller.SIEMENS,
            machineType = MachineType.MILLING,
            fileExtension = "mpf",
            categoryPath = listOf("铣床", "钻孔固定循环"),
            content = """
DEF REAL CPA=70,CPO=60,RAD=42,STA1=45 ;参数定义
DEF INT NUM=8 ;赋值
G90 F140 S710 M3 D1 T40 ;确定工艺数值
G17 G0 X50 Y45 Z2 ;返回运行到出发位置
MCALL CYCLE82 (2, 0,2, , 30) ;模态调用钻削循环,没有停留时间,DP 没有编程
HOLES2 (CPA, CPO, RAD, STA1, , NUM) ;调用孔圆弧,增量角在循环中计算,因为参数 INDA 已经删除
MCALL ;撤消选择模态调用
M30 ; 程序结束

        """.trimIndent(),
        ),
    )
}
