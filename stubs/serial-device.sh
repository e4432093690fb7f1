#!/bin/bash
# シリアル機器の代役（スタブ。機器そのものは作らない）: socat で仮想シリアルポート対を作り、プログラム側の端を /dev/ttyUSB9 に置き、受けたバイトをそのまま送り返す（exec:cat）。
exec socat pty,link=/dev/ttyUSB9,raw,echo=0 exec:cat
