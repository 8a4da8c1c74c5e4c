// Stand-in for the Socket.IO signalling server that SocketIOProvider talks to (the real server is
// not available here): sockets join the room of a call channel and relay signals to the others in it.
// Usage: node signal.js PORT   (listens on 127.0.0.1, prints "listening PORT" when ready)
const http = require('http');
const { Server } = require('socket.io');

const server = http.createServer();
const io = new Server(server);

// Channel names are compared without regard to case
const roomOf = (channel) => String(channel).toUpperCase();
const callRooms = (socket) => [...socket.rooms].filter((room) => room !== socket.id);

io.on('connection', (socket) => {
    const join = ({ channel, sender }) => {
        const room = roomOf(channel);
        socket.join(room);
        io.to(room).emit('connectToRoom', { sender, channel });
    };
    socket.on('new-channel', join);
    socket.on('joinRoom', join);

    socket.on('message', (msg) => {
        const rooms = callRooms(socket);
        if (rooms.length > 0) {
            socket.to(rooms).emit('message', msg);
        }
    });

    socket.on('leaveRoom', ({ sender }) => {
        for (const room of callRooms(socket)) {
            io.to(room).emit('disconnectToRoom', { sender });
            socket.leave(room);
        }
    });

    socket.on('leave', (callId) => socket.leave(roomOf(callId)));
});

server.listen(Number(process.argv[2]), '127.0.0.1', () => {
    console.log('listening ' + server.address().port);
});
