#!/usr/bin/env python3
"""Stand-in for the trained segmentation model, which can't be had: writes
src/main/assets/models/pork_a5.onnx with the interface the app reads, using only the standard
library (the protobuf is encoded by hand; ir_version 7, opset 13).

input  images     [1,3,640,640]  RGB in 0..1
output output0    [1,39,125]     cx, cy, w, h; scores of class 0 whole piece, 1 cut face, 2 lean;
                                 32 mask coefficients
       proto      [1,32,160,160] mask prototypes
       sem_logits [1,2,160,160]  lean where channel 1 > channel 0
       qf_pred    [1,2,160,160]  quality, freshness in 0..1

Every output follows a colour rule on the input pixels, at a quarter of the resolution:
lean is red (R well above G and B), fat is white (G and B close to R and high), a whole piece is
meat (R well above B). The candidate boxes are fixed grid cells: 25 of 128 px for whole pieces,
scored by their share of meat, and 100 of 64 px for cut faces, scored by how evenly lean and fat
share the cell (4 * lean * fat), or for lean by 0.5 * its share. A plain grey picture gives no
detection. Run: python3 stubs/make_model.py
"""
import os
import struct


def varint(n):
    out = b""
    n &= (1 << 64) - 1
    while True:
        b = n & 0x7F
        n >>= 7
        if n:
            out += bytes([b | 0x80])
        else:
            return out + bytes([b])


def field(num, wire, payload):
    key = varint(num << 3 | wire)
    if wire == 0:
        return key + varint(payload)
    if wire == 5:
        return key + struct.pack("<f", payload)
    if isinstance(payload, str):
        payload = payload.encode()
    return key + varint(len(payload)) + payload


def tensor(name, dims, values, int64=False):
    raw = struct.pack("<%d%s" % (len(values), "q" if int64 else "f"), *values)
    return b"".join(field(1, 0, d) for d in dims) + field(2, 0, 7 if int64 else 1) + \
        field(8, 2, name) + field(9, 2, raw)


def attr(name, value):
    if isinstance(value, list):
        return field(1, 2, name) + field(20, 0, 7) + b"".join(field(8, 0, v) for v in value)
    if isinstance(value, float):
        return field(1, 2, name) + field(20, 0, 1) + field(2, 5, value)
    return field(1, 2, name) + field(20, 0, 2) + field(3, 0, value)


def node(op, inputs, outputs, **attrs):
    return b"".join(field(1, 2, i) for i in inputs) + b"".join(field(2, 2, o) for o in outputs) + \
        field(3, 2, outputs[0]) + field(4, 2, op) + b"".join(field(5, 2, attr(k, v)) for k, v in attrs.items())


def value_info(name, dims):
    shape = b"".join(field(1, 2, field(1, 0, d)) for d in dims)
    return field(1, 2, name) + field(2, 2, field(1, 2, field(1, 0, 1) + field(2, 2, shape)))


def conv_weights(rows, cin):
    """rows: one (weights, bias) pair per output channel of a 1x1 convolution."""
    w = [x for ws, _ in rows for x in (ws + [0.0] * cin)[:cin]]
    return w, [b for _, b in rows]


def main():
    nodes, inits = [], []

    def init(name, dims, values, int64=False):
        inits.append(tensor(name, dims, values, int64))
        return name

    def conv(x, out, rows, cin):
        w, b = conv_weights(rows, cin)
        nodes.append(node("Conv", [x, init(out + "_w", [len(rows), cin, 1, 1], w),
                                   init(out + "_b", [len(rows)], b)], [out]))
        return out

    nodes.append(node("AveragePool", ["images"], ["small"], kernel_shape=[4, 4], strides=[4, 4]))
    # Linear colour rules on R, G, B; after the sigmoid: lean, fat, meat, quality, freshness.
    conv("small", "rules", [
        ([20.0, -20.0, -20.0], -2.0),
        ([-20.0, 20.0, 20.0], -12.0),
        ([20.0, 0.0, -20.0], -3.0),
        ([6.0, 0.0, -6.0], 0.0),
        ([6.0, -6.0, 0.0], -0.6),
    ], 3)
    nodes.append(node("Sigmoid", ["rules"], ["maps"]))
    conv("maps", "qf_pred", [([0, 0, 0, 1.0], 0.0), ([0, 0, 0, 0, 1.0], 0.0)], 5)
    conv("maps", "sem_logits", [([-1.0], 1.0), ([1.0], 0.0)], 5)
    # Prototype 0 is a whole piece (meat or fat), prototype 1 a cut face (lean or fat, smoothed
    # over 3x3 so that the blurred seams between stripes stay inside it).
    conv("maps", "cut_px", [([1.0, 1.0], 0.0)], 5)
    nodes.append(node("AveragePool", ["cut_px"], ["cut_smooth"], kernel_shape=[3, 3], pads=[1, 1, 1, 1]))
    nodes.append(node("Concat", ["maps", "cut_smooth"], ["features"], axis=1))
    conv("features", "proto", [([0, 1.0, 1.0], -0.5), ([0, 0, 0, 0, 0, 1.0], -0.5)] + [([], 0.0)] * 30, 6)

    nodes.append(node("AveragePool", ["maps"], ["big_cells"], kernel_shape=[32, 32], strides=[32, 32]))
    nodes.append(node("AveragePool", ["maps"], ["small_cells"], kernel_shape=[16, 16], strides=[16, 16]))
    conv("big_cells", "whole_grid", [([0, 0, 1.0], 0.0)], 5)
    conv("small_cells", "lean_grid", [([1.0], 0.0)], 5)
    conv("small_cells", "fat_grid", [([0, 4.0], 0.0)], 5)
    nodes.append(node("Mul", ["lean_grid", "fat_grid"], ["cut_grid"]))
    conv("small_cells", "lean_half", [([0.5], 0.0)], 5)
    init("shape_25", [3], [1, 1, 25], int64=True)
    init("shape_100", [3], [1, 1, 100], int64=True)
    init("zeros_25", [1, 1, 25], [0.0] * 25)
    init("zeros_100", [1, 1, 100], [0.0] * 100)
    nodes.append(node("Reshape", ["whole_grid", "shape_25"], ["whole_row"]))
    nodes.append(node("Reshape", ["cut_grid", "shape_100"], ["cut_row"]))
    nodes.append(node("Reshape", ["lean_half", "shape_100"], ["lean_row"]))
    nodes.append(node("Concat", ["whole_row", "zeros_100"], ["score0"], axis=2))
    nodes.append(node("Concat", ["zeros_25", "cut_row"], ["score1"], axis=2))
    nodes.append(node("Concat", ["zeros_25", "lean_row"], ["score2"], axis=2))

    # Fixed boxes (cx, cy, w, h) of the grid cells and the coefficient picking each one's prototype.
    cells = [(128, y, x) for y in range(5) for x in range(5)] + [(64, y, x) for y in range(10) for x in range(10)]
    boxes = [[s * x + s / 2 for s, y, x in cells], [s * y + s / 2 for s, y, x in cells],
             [float(s) for s, _, _ in cells], [float(s) for s, _, _ in cells]]
    init("boxes", [1, 4, 125], [v for row in boxes for v in row])
    coeffs = [[1.0 if (k == 0) == (s == 128) and k < 2 else 0.0 for s, _, _ in cells] for k in range(32)]
    init("coeffs", [1, 32, 125], [v for row in coeffs for v in row])
    nodes.append(node("Concat", ["boxes", "score0", "score1", "score2", "coeffs"], ["output0"], axis=1))

    graph = b"".join(field(1, 2, n) for n in nodes) + field(2, 2, "pork_stand_in") + \
        b"".join(field(5, 2, t) for t in inits) + field(11, 2, value_info("images", [1, 3, 640, 640])) + \
        field(12, 2, value_info("output0", [1, 39, 125])) + field(12, 2, value_info("proto", [1, 32, 160, 160])) + \
        field(12, 2, value_info("sem_logits", [1, 2, 160, 160])) + field(12, 2, value_info("qf_pred", [1, 2, 160, 160]))
    model = field(1, 0, 7) + field(2, 2, "make_model.py") + field(7, 2, graph) + \
        field(8, 2, field(1, 2, "") + field(2, 0, 13))
    path = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets", "models", "pork_a5.onnx")
    with open(path, "wb") as f:
        f.write(model)


if __name__ == "__main__":
    main()
