package com.dradalio.libs.bluetoothprinter

//define กี่ตัว
class PrinterLineCreator {

    //define กี่ตัวต่อบรรทัด
    companion object {
        /**
         * Splits strSource into chunks of charLimit columns, for example "abcde" with limit 3
         * gives "abc" and "de". A zero charLimit throws ArithmeticException from %. Empty input
         * gives an empty list.
         */
        fun createLine (strSource: String, charLimit: Int): ArrayList<String>{
            val strResults = ArrayList<String>()

            var strTemp = ""
            var countLetter = 0
            var realCount = 0

            // Thai combining marks: they take no column of their own, so they are not counted
            var zwsCharCode : List<Char> = ThaiStringUtil.ignoreCharacter.toList()

            val sourceLength = strSource.length

            for (i in 0..sourceLength-1) {

                strTemp += strSource[i]
                countLetter++

                if ( strSource[i] != ' '){ // ไม่ใช่ ตัว space ( 1 ตรงนี้ คือ 1)

                    // Thai marks are appended to the chunk without using up a column.
                    if( !zwsCharCode.contains(strSource[i]) ){
                        realCount++
                    }

                }else{
                    realCount ++
                }

                //หั่น ที่ limit ที่ รวม; a mark that follows stays on this line with its base character
                if (realCount % charLimit == 0 && realCount !=0 && !(i < sourceLength - 1 && strSource[i + 1] != ' ' && zwsCharCode.contains(strSource[i + 1]))){
                    strResults.add(strTemp)
                    strTemp = ""
                }else if( strSource.length -1 == i ) { // ถ้าตัวสุดท้ายของทั้ง String
                    strResults.add(strTemp)
                    strTemp = ""
                }

            }

            println(countLetter)
            println(realCount)


            return strResults
        }
    }

}
